/*
 * Under the cls-cloud profile, supplies the vCenter list bean by forwarding each lookup to the
 * injected VcenterLoginInfoManager, so it holds no vCenter state of its own.
 */
package com.vmware.transfer.impl.vc.impl;

import com.vmware.transfer.impl.vc.VcenterLoginInfoManager;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcenterServersInfo;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Implementation for vCenters list for a Cloud cluster
 *
 */
@Profile("cls-cloud")
@Service("vcenterServersInfo")
public class ClaasVcenterServersInfoImpl implements VcenterServersInfo {

   @Autowired
   private VcenterLoginInfoManager vcenterLoginInfoManager;

   /**
    * Returns true unconditionally, whatever vCenters are listed.
    */
   @Override
   public boolean areDatastoresAccessibleToAllServers() {
      return true;
   }

   /**
    * Nothing is cached here, so each call sees the manager's state at that moment.
    */
   public String getNextVcenter(String currentVcenterId) {
      return vcenterLoginInfoManager.getNextVcenter(currentVcenterId);
   }

   public boolean hasVcenter(String serverGuid) {
      return vcenterLoginInfoManager.hasVcenter(serverGuid);
   }

   @Override
   public String getCurrentVcenter() {
      return vcenterLoginInfoManager.getCurrentVcenter();
   }

   public Set<String> list() {
      return vcenterLoginInfoManager.list();
   }
}
