package com.vmware.transfer.impl.vc.hostselection;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcInventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides methods for retrieving accessible ESX hosts on a VC inventory
 *
 */
public class NfcHostSelector {

   private static final Logger logger = LoggerFactory.getLogger(NfcHostSelector.class);

   private VcVimHandle srcVimHandle;
   private VcVimHandle destVimHandle;
   private HostSelectionStrategy selectionStrategy;

   public NfcHostSelector(
         VcVimHandle srcVimHandle,
         VcVimHandle destVimHandle,
         HostSelectionStrategy selectionStrategy) {
      super();
      this.srcVimHandle = srcVimHandle;
      this.destVimHandle = destVimHandle;
      this.selectionStrategy = selectionStrategy;
   }

   public VcVimHandle getSrcVimHandle() {
      return srcVimHandle;
   }

   public VcVimHandle getDestVimHandle() {
      return destVimHandle;
   }

   /**
    * Choosing among hosts is left wholly to the strategy given at construction.
    */
   public HostSelection selectHosts(HostConnectivity connectivity) {
      return selectionStrategy.select(connectivity);
   }

   /**
    * Returns the list of {@link HostInfo}s of the ESX hosts that have the specified
    * datastore mounted and accessible.
    *
    * @param vimHandle VIM handle used for retrieving inventory
    * @param datastoreMoref The {@link ManagedObjectReference} of a datastore
    * @return List of {@link HostInfo}s of ESX hosts
    */
   private List<HostInfo> getAccessibleDatastoreHosts(VcVimHandle vimHandle, ManagedObjectReference datastoreMoref) {

      // Looks up the datastore through the inventory of the given handle, so source and
      // destination may come from different vCenters.
      VcInventory vcInventory = vimHandle.getInventory();

      Datastore datastore = vcInventory.getDatastore(datastoreMoref);

      Datastore.HostMount[] hosts = datastore.getHost();
      // Logged before the null check, so a datastore with no host mounts still shows up in the
      // trace.
      logger.trace("Hosts connected to datastore '{}':\n{}", datastoreMoref.getValue(), hosts);
      // A datastore reporting no host mounts yields an empty list rather than null.
      if (hosts == null) return Collections.emptyList();
      List<HostInfo> hostList = new ArrayList<>();

      for (Datastore.HostMount host : hosts) {
         // A host is kept only when its mount info exists and is both accessible and mounted; any
         // one missing drops it.
         if (host.getMountInfo() == null ||
             !host.getMountInfo().getAccessible() ||
             !host.getMountInfo().getMounted()) {
            logger.trace("Host {} is not accessible on datastore {}", host.getKey(), datastoreMoref);
            continue;
         }
         hostList.add(new HostInfo(host.getKey(), host.getMountInfo()));
      }

      return hostList;
   }

   /**
    * Returns {@link HostConnectivity} between source and destination datastores.
    *
    * @param srcDatastore Source datastore {@link ManagedObjectReference}
    * @param destDatastore Destination datastore {@link ManagedObjectReference}
    * @return {@link HostConnectivity} of the two datastores
    */
   public HostConnectivity getHostConnectivity(ManagedObjectReference srcDatastore,
                                               ManagedObjectReference destDatastore) {

      // Only checked when assertions are enabled; with them off a null source fails later on the
      // equals call.
      assert srcDatastore != null;
      assert destDatastore != null;

      List<HostInfo> srcHosts = getAccessibleDatastoreHosts(srcVimHandle, srcDatastore);
      // When both sides are the same datastore the source inventory is queried once and the same
      // list serves both sides.
      if (srcDatastore.equals(destDatastore)) {
         return new HostConnectivity(srcHosts, srcHosts, srcDatastore, destDatastore);
      }
      List<HostInfo> destHosts = getAccessibleDatastoreHosts(destVimHandle, destDatastore);

      return new HostConnectivity(srcHosts, destHosts, srcDatastore, destDatastore);
   }

}
