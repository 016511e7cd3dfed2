package com.vmware.transfer.impl.vc;

import com.vmware.vcde.common.services.pools.ResourceModelClient;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vsphere.vcde.vspheremgmt.nfc.NfcHandle;
import com.vmware.vsphere.vcde.vspheremgmt.nfc.NfcHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcCallProxy;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcCallable;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcenterServersInfo;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * vSphere connection utilities: vim handles, NFC handles, VC calls and data service clients.
 */
@Service
public class TsVcConnectionManager {
   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;
   @Autowired
   private NfcHandleFactory nfcHandleFactory;
   @Autowired
   private VcenterServersInfo vcenterServersInfo;
   @Autowired
   private VcCallProxy vcCallProxy;
   @Autowired
   @Qualifier("resourceModelClientPooledAutoCloseFactory")
   private PooledAutoCloseFactory<ResourceModelClient> dataServiceClientFactory;

   /**
    * Checks whether the datastores are accessible to all associated vCenter servers.
    */
   public boolean areDatastoresAccessibleToAllServers() {
      return vcenterServersInfo.areDatastoresAccessibleToAllServers();
   }

   /**
    * Invoke a call on an embedded vCenter
    * @param vcServerGuid target vCenter guid
    * @param callable delegate to call on the VC
    */
   public <T> T invokeVcCall(String vcServerGuid, VcCallable<T> callable) throws Exception {
      return vcCallProxy.invokeVcCall(vcServerGuid, callable);
   }

   /**
    * @return vim handle to 'this' vCenter
    */
   public VcVimHandle createVcVimHandle() {
      // The handle is borrowed from the factory pool.
      return vcVimHandleFactory.borrow();
   }

   /**
    * Create a vim handle to a certain embedded vCenter
    * @param vcServerGuid target vCenter guid
    */
   public VcVimHandle createVcVimHandle(String vcServerGuid) {
      // A null or empty guid falls back to the handle for the current vCenter, so callers may pass
      // an unset guid.
      if (StringUtils.isEmpty(vcServerGuid)) {
         return createVcVimHandle();
      } else {
         return vcVimHandleFactory.borrow(vcServerGuid);
      }
   }

   /**
    * @return nfc handle to 'this' vCenter host
    */
   public NfcHandle createNfcHandle() {
      return nfcHandleFactory.borrowNfcHandle();
   }

   /**
    * @param vcServerGuid target vCenter server id
    * @return create nfc handle on a certain embedded vCenter host
    */
   public NfcHandle createNfcHandle(String vcServerGuid) {
      // A null or empty guid falls back to the NFC handle for the current vCenter host.
      if (StringUtils.isEmpty(vcServerGuid)) {
         return createNfcHandle();
      } else {
         return nfcHandleFactory.borrowNfcHandle(vcServerGuid);
      }
   }

   /**
    * @return an auto-closeable data service client taken from the pool
    */
   public PooledAutoCloseFactory.PooledAutoClose<ResourceModelClient> createDataServiceClient(String serverId)
      throws Exception {
      // The serverId argument is not used; every call takes a client from the same shared pool.
      return dataServiceClientFactory.getAutoCloseable();
   }

   /**
    * @return guid of the current vCenter server
    */
   public String getCurrentVCenterServerGuid() {
      return vcenterServersInfo.getCurrentVcenter();
   }

}
