package com.vmware.transfer.impl.vc.hostselection;

import com.vmware.transfer.impl.AbstractNfcTransfersTracker;
import com.vmware.transfer.impl.NfcTransfersTracker;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcInventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Will pick hosts to use for src and dst. Hosts that are not overloaded are shuffled before
 * selection, so that across concurrent NFC transfers various hosts will be used.
 */
public class DefaultHostSelectionStrategy implements HostSelectionStrategy {

   private static final Logger logger = LoggerFactory.getLogger(DefaultHostSelectionStrategy.class);

   private final NfcTransfersTracker nfcTransfersTracker;
   private final VcVimHandle srcVimHandle;
   private final VcVimHandle destVimHandle;
   private final int maxConcurrentNfcTransfers;
   private final boolean streaming;

   public DefaultHostSelectionStrategy(NfcTransfersTracker nfcTransfersTracker, VcVimHandle srcVimHandle,
                                       VcVimHandle destVimHandle, int maxConcurrentNfcTransfers, boolean streaming) {
      this.nfcTransfersTracker = nfcTransfersTracker;
      this.srcVimHandle = srcVimHandle;
      this.destVimHandle = destVimHandle;
      this.maxConcurrentNfcTransfers = maxConcurrentNfcTransfers;
      this.streaming = streaming;
   }

   /**
    * Will select a pair of hosts to use in a disk NFC transfer.
    *
    * @param rankedSourceHosts - ranked list of source hosts
    * @param rankedDestHosts   - ranked list of destination hosts
    * @return the selection of hosts(src/dest).
    */
   private HostSelection selectBest(List<HostInfo> rankedSourceHosts, List<HostInfo> rankedDestHosts) {
      // No candidates on either side means no selection.
      if (rankedSourceHosts.size() == 0 || rankedDestHosts.size() == 0) {
         return HostSelection.EMPTY;
      }

      VersionedHost srcHost = null;

      // When not streaming, a source host older than 6.0 is only kept as a fallback
      // (the first one with version >= 5.1), used if no newer usable host is found.
      VersionedHost fallbackSrcHost = null;

      VcInventory srcInventory = this.srcVimHandle.getInventory();
      for (HostInfo hostInfo : rankedSourceHosts) {
         VersionedHost host = getVersionedHost(hostInfo, srcInventory);
         if (host == null) {
            continue;
         }
         if (!streaming) {
            String versionInfo = host.getVersion().getVersionInfo();
            if (HostVersion.isLesserThan(versionInfo, HostVersion.MIN_VERSION_WITH_TICKET_AUTH_SUPPORT_FOR_NFC_COPY)) {
               logger.trace("ESX version on source host {} may not support direct copy in some situations.", host);

               // Only the first host from 5.1 up to below 6.0 is kept, so the fallback follows the
               // shuffled ranking order.
               if (fallbackSrcHost == null && HostVersion.isEqualToOrGreaterThan(versionInfo,
                     HostVersion.MIN_VERSION_WITH_USERNAME_AUTH_SUPPORT_FOR_NFC_COPY)) {
                  logger.trace("Saving host {} as a fallback.", host);
                  fallbackSrcHost = host;
               }
               continue;
            }
         }
         srcHost = host;
         break;
      }

      srcHost = (srcHost == null) ? fallbackSrcHost : srcHost;

      VersionedHost destHost = null;
      // Reference equality marks the common-hosts call, where one host serves both ends.
      if (rankedSourceHosts == rankedDestHosts) {
         // Same list of hosts for source and destination: use the source host for both ends
         destHost = srcHost;
      } else if (srcHost != null) {
         VcInventory destInventory = this.destVimHandle.getInventory();
         for (HostInfo hostInfo : rankedDestHosts) {
            VersionedHost host = getVersionedHost(hostInfo, destInventory);
            if (host != null) {
               destHost = host;
               break;
            }
         }
      }

      // Either end missing gives EMPTY, never a half-filled selection.
      if (destHost == null) {
         return HostSelection.EMPTY;
      }

      if (srcHost != null) {
         return new HostSelection(srcHost, destHost);
      } else {
         return HostSelection.EMPTY;
      }
   }

   /**
    * Iterate the host lists and return their selection. It will try first with the shared hosts (as they
    * have connectivity on both datastores). If no hosts found, it will try with the src/dst hosts.
    */
   @Override
   public HostSelection select(HostConnectivity connectivity) {
      // Drop overloaded hosts and shuffle the remaining ones
      List<HostInfo> commonHosts = connectivity.getCommonHosts();
      List<HostInfo> commonHostsLoadBalanced = rankAndFilterByLoad(commonHosts, this.maxConcurrentNfcTransfers);
      // Shuffling after filtering drops the load order, so any host under the limit may be picked.
      Collections.shuffle(commonHostsLoadBalanced);

      // Common hosts are tried first, since one of them reaches both datastores.
      HostSelection selection = selectBest(commonHostsLoadBalanced, commonHostsLoadBalanced);
      if (selection == HostSelection.EMPTY) {
         logger.trace("No common host available, finding source and destination hosts...");
         // Source-only and destination-only lists are ranked and shuffled each on its own.
         List<HostInfo> sourceHostsLoadBalanced = rankAndFilterByLoad(connectivity.getSourceHosts(), this.maxConcurrentNfcTransfers);
         Collections.shuffle(sourceHostsLoadBalanced);
         List<HostInfo> destHostsLoadBalanced = rankAndFilterByLoad(connectivity.getDestHosts(), this.maxConcurrentNfcTransfers);
         Collections.shuffle(destHostsLoadBalanced);

         selection = selectBest(sourceHostsLoadBalanced, destHostsLoadBalanced);
      }

      return selection;
   }

   private VersionedHost getVersionedHost(HostInfo hostInfo, VcInventory vcInventory) {
      ManagedObjectReference hostRef = hostInfo.getHostRef();

      // Check that the host' mount info is there
      if (hostInfo.getMountInfo() == null) {
         logger.trace("Host {} does not have mount information", hostRef);
         return null;
      }

      // Check that the host has access to the volume
      Boolean accessible = hostInfo.getMountInfo().getAccessible();
      // A null accessible flag counts as inaccessible.
      if (accessible == null || !accessible) {
         logger.trace("Host {} does not accessible mount for datastore", hostRef);
         return null;
      }

      // Check host is in connected powered on state and is not in maintenance mode
      HostSystem hostSystem = vcInventory.getHostSystem(hostRef);
      RuntimeInfo runtimeSummary = hostSystem.getRuntime();
      logger.trace("{}.runtimeSummary.getConnectionState() = {}",
            hostRef.getValue(),
            runtimeSummary.getConnectionState());
      logger.trace("{}.runtimeSummary.getPowerState() = {}",
            hostRef.getValue(),
            runtimeSummary.getPowerState());
      logger.trace("{}.runtimeSummary.isInMaintenanceMode() = {}",
            hostRef.getValue(),
            runtimeSummary.isInMaintenanceMode());

      // A host must be connected, powered on and out of maintenance mode; any failed check skips
      // it.
      if (!HostSystem.ConnectionState.connected.equals(runtimeSummary.getConnectionState())) {
         logger.trace("Host {} is not connected to VC", hostRef);
         return null;
      }

      if (!HostSystem.PowerState.poweredOn.equals(runtimeSummary.getPowerState())) {
         logger.trace("Host {} is not powered on", hostRef);
         return null;
      }

      if (runtimeSummary.isInMaintenanceMode()) {
         logger.trace("Host {} is in maintenance mode", hostRef);
         return null;
      }

      // Attach the host's product version
      String hostVersion = hostSystem.getConfig().getProduct().getVersion();

      return new VersionedHost(hostRef, hostVersion);
   }

   /**
    * Rank the supplied hosts based on their current 'load'. If a host is deemed 'overloaded' it
    * will be dropped from the returned list. The least loaded host will be first in the list.
    *
    * @param hosts hosts to rank
    * @return list containing the candidate hosts, the least loaded will be first in the list
    */
   private List<HostInfo> rankAndFilterByLoad(List<HostInfo> hosts, int maxLoad) {
      // Hosts are keyed by their moref when ranked by load.
      SortedMap<HostLoad<ManagedObjectReference>, HostInfo> hostsByLoad = this.nfcTransfersTracker.rankByLoad(hosts, hostInfoToHostTranslator());

      List<HostInfo> result = new ArrayList<>(hostsByLoad.size());
      for(Map.Entry<HostLoad<ManagedObjectReference>, HostInfo> hostEntry: hostsByLoad.entrySet()) {
         HostLoad<ManagedObjectReference> hostLoad = hostEntry.getKey();
         HostInfo host = hostEntry.getValue();

         // The limit is exclusive: with maxLoad 4, a host running 4 transfers is dropped.
         if (hostLoad.getLoad() < maxLoad) {
            result.add(host);
            logger.trace("Host {} has the load {}, so picking it up", host.getHostRef(), hostLoad.getLoad());
         } else {
            logger.debug("Host {} is overloaded (ops: {}), not picking it up", host.getHostRef(), hostLoad.getLoad());
         }
      }

      return result;
   }

   private AbstractNfcTransfersTracker.HostTranslator<HostInfo, ManagedObjectReference> hostInfoToHostTranslator() {
      return new AbstractNfcTransfersTracker.HostTranslator<HostInfo, ManagedObjectReference>() {
         @Override
         public ManagedObjectReference translate(HostInfo hostInfo) {
            return hostInfo.getHostRef();
         }
      };
   }
}
