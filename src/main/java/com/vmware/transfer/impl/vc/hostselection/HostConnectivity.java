package com.vmware.transfer.impl.vc.hostselection;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * DTO holding information about which hosts can access given source and destination datastores.
 * Hosts sets might be filtered by removing "bad" hosts and thus decreasing connectivity between
 * source and destination datastores.
 */
public class HostConnectivity {

   private ManagedObjectReference sourceDatastore;
   private ManagedObjectReference destDatastore;

   private List<HostInfo> sourceHosts;
   private List<HostInfo> destHosts;
   private List<HostInfo> commonHosts;

   public HostConnectivity(List<HostInfo> sourceHosts, List<HostInfo> destHosts, ManagedObjectReference sourceDatastore, ManagedObjectReference destDatastore) {
      // Compute common hosts
      this.commonHosts = new ArrayList<>(sourceHosts);
      // Membership uses HostInfo.equals, which compares only the host reference, so mount info may
      // differ between the two lists.
      this.commonHosts.retainAll(destHosts);

      // Keep in the source and destination lists only the hosts that are not common
      this.sourceHosts = new ArrayList<>(sourceHosts);
      this.destHosts = new ArrayList<>(destHosts);
      // After this the three lists are disjoint: a host reaching both datastores appears only in
      // the common list.
      this.sourceHosts.removeAll(commonHosts);
      this.destHosts.removeAll(commonHosts);

      // Store for convenience the datastores
      this.sourceDatastore = sourceDatastore;
      this.destDatastore = destDatastore;
   }

   private HostConnectivity() {
      // Private constructor for internal use
   }

   /**
    * Returns a new instance of {@link HostConnectivity} without the hosts that are marked
    * as bad inside parameter badHosts.
    */
   public HostConnectivity withoutBadHosts(List<VersionedHost> badHosts) {
      // A new instance is returned; this one keeps its lists unchanged.
      HostConnectivity connectivity = new HostConnectivity();

      connectivity.sourceHosts = new ArrayList<>(this.sourceHosts);
      // The bad hosts are matched to the HostInfo entries by their host reference.
      final List<ManagedObjectReference> badRefs = badHosts.stream().map(VersionedHost::getHostRef)
            .collect(Collectors.toList());
      connectivity.sourceHosts.removeIf(host -> badRefs.contains(host.getHostRef()));

      connectivity.destHosts = new ArrayList<>(this.destHosts);
      connectivity.destHosts.removeIf(host -> badRefs.contains(host.getHostRef()));

      connectivity.commonHosts = new ArrayList<>(this.commonHosts);
      connectivity.commonHosts.removeIf(host -> badRefs.contains(host.getHostRef()));

      connectivity.sourceDatastore = this.sourceDatastore;
      connectivity.destDatastore = this.destDatastore;

      return connectivity;
   }

   /**
    * @return Host information for the hosts that access only the source datastore
    */
   public List<HostInfo> getSourceHosts() {
      // The list itself is returned, not a copy, so changes by the caller affect this object.
      return sourceHosts;
   }

   /**
    * @return Host information for the hosts that access only the destination datastore
    */
   public List<HostInfo> getDestHosts() {
      return destHosts;
   }

   /**
    * @return Host information for the common hosts, meaning the hosts that access both
    * the source and the destination datastore.
    */
   public List<HostInfo> getCommonHosts() {
      return commonHosts;
   }

   /**
    * @return If there is connectivity to at least a host to both source and destination. This can
    * be checked either using getCommonHosts or getSourceHosts + getDestHosts.
    */
   public boolean hasConnectivity() {
      // True with one common host, or with at least one host on each side.
      return (commonHosts.size() > 0 || (sourceHosts.size() > 0 && destHosts.size() > 0));
   }
}
