/*
 * Copies or moves datastore files between ESXi hosts by submitting a CopySpec to the NFC manager
 * and waiting on the resulting vCenter task. transfer picks a source and destination host through
 * an NfcHostSelector, registering the transfer on both in the shared NfcTransfersTracker under its
 * monitor, then acquires an NFC ticket from each host. setCopySpecLocations resolves the ticket
 * hosts to IP addresses and chooses ticket or username authentication from the source host's
 * version. The handled failure paths release the registration by host reference, and once the copy
 * is submitted a finally block releases it by the ticket host names registered as aliases.
 */
package com.vmware.transfer.impl.vc;

import com.vmware.transfer.impl.NfcTransfersTracker;
import com.vmware.transfer.impl.vc.exceptions.HostUnavailableException;
import com.vmware.transfer.impl.vc.exceptions.HostsAreBusyException;
import com.vmware.transfer.impl.vc.hostselection.HostConnectivity;
import com.vmware.transfer.impl.vc.hostselection.HostSelection;
import com.vmware.transfer.impl.vc.hostselection.HostVersion;
import com.vmware.transfer.impl.vc.hostselection.NfcHostSelector;
import com.vmware.transfer.impl.vc.hostselection.VersionedHost;
import com.vmware.transfer.util.TransferListener;
import com.vmware.vim.binding.impl.nfc.CopySpecImpl;
import com.vmware.vim.binding.nfc.CopySpec;
import com.vmware.vim.binding.nfc.FileSpec;
import com.vmware.vim.binding.vim.HostServiceTicket;
import com.vmware.vim.binding.vim.fault.VimFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.nfc.NfcHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Transfers files between datastores using NfcManager copy.
 */
@Service
public class DatastoreCopier {

   private static final Logger logger = LoggerFactory.getLogger(DatastoreCopier.class);

   /**
    * Supplies the per-host NFC service tickets that authenticate the copy against each datastore's
    * host.
    */
   @Autowired
   private NfcTicketManager nfcTicketManager;

   /**
    * Shared per-host record of NFC transfers, and the factory for host selectors. Registrations
    * made here are released through stopTransferOnTwoHosts or stopTransferOnTwoAliases.
    */
   @Autowired
   private NfcTransfersTracker nfcTransfersTracker;

   /**
    * Builds a copy endpoint from the file's VMFS path and a resolved host address and port,
    * without authentication. The set*AuthToLocation helpers later attach auth data to the CnxSpec
    * created here, so they must run after this.
    */
   private CopySpec.Location createLocationNoAuth(DatastoreFileInfo dsFileInfo, String hostAddress, int port)
         throws HostUnavailableException {
      CopySpec.CnxSpec cnxSpec = new CopySpecImpl.CnxSpecImpl();
      cnxSpec.setHost(hostAddress);
      cnxSpec.setPort(port);

      CopySpec.Location location = new CopySpecImpl.LocationImpl();
      location.setFilePath(dsFileInfo.getDatastoreFileVmfsPath());
      location.setCnxSpec(cnxSpec);
      return location;
   }

   /**
    * Attaches ticket authentication, made of the ticket session id and the host thumbprint, to the
    * location's existing CnxSpec.
    */
   private void setTicketAuthToLocation(CopySpec.Location location, String authSession, String sslThumbprint) {
      CopySpec.AuthData authData = new CopySpecImpl.TicketAuthDataImpl(authSession, sslThumbprint);
      location.getCnxSpec().setAuthData(authData);
   }

   /**
    * Attaches username and password authentication, with the host thumbprint, to the location's
    * existing CnxSpec.
    */
   private void setUsernameAuthToLocation(CopySpec.Location location, String username, String password, String sslThumbprint) {
      CopySpec.AuthData authData = new CopySpecImpl.UsernamePasswdImpl(username, password, sslThumbprint);
      location.getCnxSpec().setAuthData(authData);
   }

   /**
    * True when the host's version info is at least HostVersion's minimum for ticket-authenticated
    * NFC copy. The comparison itself is done by HostVersion.isEqualToOrGreaterThan.
    */
   public boolean isTicketAuthSupported(VersionedHost host) {
      // Ticket authentication is supported for ESXi 6.0+
      if (HostVersion.isEqualToOrGreaterThan(host.getVersion().getVersionInfo(), HostVersion.MIN_VERSION_WITH_TICKET_AUTH_SUPPORT_FOR_NFC_COPY)) {
         return true;
      }
      return false;
   }

   /**
    * setCopySpecLocations checks this only after ticket auth was ruled out, so in effect it picks
    * hosts between the two minimums.
    */
   public boolean isUsernameAuthSupported(VersionedHost host) {
      // Username/password authentication is supported for ESXi 5.1+
      if (HostVersion.isEqualToOrGreaterThan(host.getVersion().getVersionInfo(), HostVersion.MIN_VERSION_WITH_USERNAME_AUTH_SUPPORT_FOR_NFC_COPY)) {
         return true;
      }
      return false;
   }

   /** returns IP address as String by host name, which can be DNS name or IP address */
   private String getHostAddressByName(String hostName) throws HostUnavailableException {
      try {
         InetAddress addr = InetAddress.getByName(hostName);
         hostName = addr.getHostAddress();
      } catch (UnknownHostException uhe) {
         String errorMessage = new StringBuilder("Host name ").append(hostName).append(" cannot be resolved by DNS.").toString();
         logger.warn(errorMessage);
         // The resolver failure is wrapped so callers see the same exception type as for any other
         // unavailable host.
         throw new HostUnavailableException(errorMessage, uhe);
      }
      return hostName;
   }

   /**
    * Loops until it can return tickets for one source and one destination host, or until a
    * selection comes back empty and an exception is thrown.
    */
   private HostServiceTicketPair getTicketPair(NfcHostSelector hostSelector,
         ManagedObjectReference destDatastore, ManagedObjectReference srcDatastore) {

      // Connectivity is computed once. Each retry only narrows it by the host whose ticket request
      // failed.
      HostConnectivity hostConnectivity = hostSelector.getHostConnectivity(srcDatastore, destDatastore);

      while (true) {
         HostSelection hostSelection;
         VersionedHost sourceHost;
         VersionedHost destHost;

         // Only selecting the hosts and registering the transfer on them is synchronized.
         synchronized (nfcTransfersTracker.getMonitor()) {
            // Selection reads the tracker's load and startTransferOnTwoHosts updates it, so both
            // run under one monitor. Without that, two concurrent transfers could both pick the
            // same idle host before either one registers.
            hostSelection = hostSelector.selectHosts(hostConnectivity);

            sourceHost = hostSelection.getSourceHost();
            destHost = hostSelection.getDestHost();
            // An empty selection is split by the remaining connectivity. If hosts are still
            // reported, they are all busy and HostsAreBusyException is thrown. Otherwise no host
            // links the two datastores, and HostUnavailableException is thrown.
            if (hostSelection == HostSelection.EMPTY) {
               if (hostConnectivity.hasConnectivity()) {
                  nfcTransfersTracker.logCurrentLoad();
                  throw new HostsAreBusyException("All available hosts are busy now!");
               } else {
                  nfcTransfersTracker.logCurrentLoad();
                  String errorMessage = new StringBuilder("Cannot find available hosts to transfer files from ")
                        .append(srcDatastore.getValue()).append(" to ").append(destDatastore.getValue()).toString();
                  logger.warn(errorMessage);
                  throw new HostUnavailableException(errorMessage);
               }
            }

            logger.debug("Considering hosts {} and {} to copy files between {} and {}",
                  sourceHost, destHost, srcDatastore, destDatastore);

            // Register the transfer on these hosts; it is released again
            // if acquiring a ticket fails.
            nfcTransfersTracker.startTransferOnTwoHosts(sourceHost.getHostRef(), destHost.getHostRef());
         }

         HostServiceTicket sourceTicket;
         try {
            // Tickets are requested outside the monitor, so other transfers can select hosts while
            // this call runs. On failure, both registrations are released and only the source host
            // is dropped before selecting again.
            sourceTicket = nfcTicketManager.acquireNfcTicket(hostSelector.getSrcVimHandle(), srcDatastore,
                  sourceHost.getHostRef());
         } catch (Exception e) {
            logger.warn("Unable to obtain the ticket from host {}", sourceHost.getHostRef(), e);
            nfcTransfersTracker.stopTransferOnTwoHosts(sourceHost.getHostRef(), destHost.getHostRef());
            hostConnectivity = hostConnectivity.withoutBadHosts(Arrays.asList(sourceHost));
            continue;
         }

         HostServiceTicket destTicket;
         try {
            // On failure here only the destination host is excluded, so the source host stays
            // eligible in the next round.
            destTicket = nfcTicketManager.acquireNfcTicket(hostSelector.getDestVimHandle(), destDatastore,
                  destHost.getHostRef());
         } catch (Exception e) {
            logger.warn("Unable to obtain the ticket from host {}", destHost.getHostRef(), e);
            nfcTransfersTracker.stopTransferOnTwoHosts(sourceHost.getHostRef(), destHost.getHostRef());
            hostConnectivity = hostConnectivity.withoutBadHosts(Arrays.asList(destHost));
            continue;
         }

         // Register aliases of the hosts, using the host names from the tickets.
         nfcTransfersTracker.registerHostAlias(sourceHost.getHostRef(), sourceTicket.getHost());
         nfcTransfersTracker.registerHostAlias(destHost.getHostRef(), destTicket.getHost());

         // The pair keeps its HostSelection so that later failure paths can still release the
         // registration by host reference.
         HostServiceTicketPair ticketPair = new HostServiceTicketPair(sourceTicket, destTicket, hostSelection);
         return ticketPair;
      }
   }

   public void transfer(NfcHandle srcNfcHandle, VcVimHandle srcVimHandle, DatastoreFileInfo srcDsFileInfo,
         VcVimHandle destVimHandle, DatastoreFileInfo destDsFileInfo, FileSpec fileSpec, boolean move,
         TransferListener transferListener)
         throws ExecutionException, VimFault, HostUnavailableException, HostsAreBusyException {

      // Each transfer gets its own selector over the source and destination vCenter handles.
      NfcHostSelector hostSelector = nfcTransfersTracker.newHostSelector(srcVimHandle, destVimHandle, false);

      // getTicketPair takes the destination datastore before the source.
      HostServiceTicketPair ticketPair = getTicketPair(hostSelector,
            destDsFileInfo.getDatastoreInfo().getDatastoreMoref(),
            srcDsFileInfo.getDatastoreInfo().getDatastoreMoref());

      logger.debug("Selected hosts {} to transfer files from {} to {} (move={})",
            ticketPair, srcDsFileInfo, destDsFileInfo, move);

      // Prepare the copy spec before invoking the nfc service.
      CopySpec copySpec = new CopySpecImpl();
      // Fills both locations with resolved addresses and authentication, or throws
      // HostUnavailableException after releasing the host registration itself.
      setCopySpecLocations(srcDsFileInfo, destDsFileInfo, ticketPair, copySpec);

      copySpec.setOption(new CopySpecImpl.CopyOptionsImpl(true, true, null, null, true));

      if (move) {
         copySpec.setOpType(CopySpec.OperationType.move.name());
      } else {
         copySpec.setOpType(CopySpec.OperationType.copy.name());
      }

      // The fileSpec contains all the source files that we will move/copy.
      copySpec.setFileSpec(fileSpec);

      logger.trace("Invoking nfcManager with copySpec {}", copySpec);
      // Starts as null so the failure message reports task=null when the copy call itself throws.
      ManagedObjectReference taskMoref = null;

      try {
         taskMoref = srcNfcHandle.getNfcManager().copy(new CopySpec[] { copySpec });
         logger.debug("Tracking nfc copy through task {}", taskMoref);

         // Blocks until the vCenter task completes, with transferListener handed to the wait. Any
         // failure here, including one from copy, becomes an ExecutionException naming both files
         // and the task.
         VcTaskUtils.waitForTaskComplete(taskMoref, srcVimHandle, transferListener);
      } catch (Exception e) {
         throw new ExecutionException("Transfer from " + srcDsFileInfo.toString()
               + " to " + destDsFileInfo.toString() + " has failed (task="
               + taskMoref + ")", e);
      } finally {
         // Runs on success and failure alike, releasing the hosts by the ticket host names that
         // getTicketPair registered as aliases.
         nfcTransfersTracker.stopTransferOnTwoAliases(
               ticketPair.getSourceTicket().getHost(),
               ticketPair.getDestinationTicket().getHost());
      }
   }

   /**
    * Only the source host's version decides the authentication for both locations. With ticket
    * auth, each location gets its own ticket's session id and thumbprint. A host below the ticket
    * minimum but at the username minimum is accepted only when source and destination are the same
    * host. Every other case releases the hosts and throws HostUnavailableException.
    */
   private void setCopySpecLocations(DatastoreFileInfo srcDsFileInfo, DatastoreFileInfo destDsFileInfo,
         HostServiceTicketPair ticketPair, CopySpec copySpec) throws HostUnavailableException {

      HostServiceTicket srcTicket = ticketPair.getSourceTicket();
      HostServiceTicket destTicket = ticketPair.getDestinationTicket();

      // Host names from the tickets are resolved to IP addresses; a DNS failure releases the
      // registration on both hosts before HostUnavailableException is thrown, as transfer() never
      // reaches its finally block on this path.
      CopySpec.Location srcLocation;
      CopySpec.Location destLocation;
      try {
         srcLocation = createLocationNoAuth(srcDsFileInfo,
               getHostAddressByName(srcTicket.getHost()), srcTicket.getPort());
         destLocation = createLocationNoAuth(destDsFileInfo,
               getHostAddressByName(destTicket.getHost()), destTicket.getPort());
      } catch (HostUnavailableException e) {
         nfcTransfersTracker.stopTransferOnTwoHosts(ticketPair.getHostSelection().getSourceHost().getHostRef(),
               ticketPair.getHostSelection().getDestHost().getHostRef());
         throw e;
      }

      HostSelection hostSelection = ticketPair.getHostSelection();
      if (isTicketAuthSupported(hostSelection.getSourceHost())) {
         setTicketAuthToLocation(srcLocation, srcTicket.getSessionId(),
               srcTicket.getSslThumbprint());
         setTicketAuthToLocation(destLocation, destTicket.getSessionId(),
               destTicket.getSslThumbprint());
      } else if (isUsernameAuthSupported(hostSelection.getSourceHost())) {
         if (!hostSelection.isSameHost()) {
            // Username authentication is only used when source and destination are the same host.
            nfcTransfersTracker.stopTransferOnTwoHosts(hostSelection.getSourceHost().getHostRef(), hostSelection.getDestHost().getHostRef());
            String errorMessage = new StringBuilder("Falling back to copy via streaming since ")
                  .append(" Transfer Service does not support NFC Copy from ").append(srcDsFileInfo.getDatastoreFilePath().getFilePath())
                  .append(" to ").append(destDsFileInfo.getDatastoreFilePath().getFilePath()).toString();
            logger.warn(errorMessage);
            throw new HostUnavailableException(errorMessage);
         }
         // Use the same placeholder username and password for both source and destination.
         setUsernameAuthToLocation(srcLocation, HostVersion.FAKE_USERNAME_FOR_SAME_HOST_NFC_COPY,
               HostVersion.FAKE_PASSWORD_FOR_SAME_HOST_NFC_COPY, srcTicket.getSslThumbprint());
         // Each location keeps the thumbprint from its own ticket, although both share the
         // HostVersion username and password constants.
         setUsernameAuthToLocation(destLocation, HostVersion.FAKE_USERNAME_FOR_SAME_HOST_NFC_COPY,
               HostVersion.FAKE_PASSWORD_FOR_SAME_HOST_NFC_COPY, destTicket.getSslThumbprint());
      } else {
         // A host below both minimums cannot take part in an NFC copy, so the registration is
         // released before throwing.
         nfcTransfersTracker.stopTransferOnTwoHosts(hostSelection.getSourceHost().getHostRef(), hostSelection.getDestHost().getHostRef());
         String errorMessage = new StringBuilder("The host ").append(hostSelection.getSourceHost().getHostRef())
               .append(" does not support NFC Copy with current authentication methods. ")
               .append("Falling back to copy via streaming.").toString();
         logger.warn(errorMessage);
         throw new HostUnavailableException(errorMessage);
      }

      // The locations are attached only after authentication has been settled, so copySpec gets no
      // endpoints on any path that throws.
      copySpec.setSource(srcLocation);
      copySpec.setDestination(destLocation);
   }

   /**
    * Bundles the two tickets with the HostSelection that produced them, so callers can release by
    * host reference or by ticket host name.
    */
   private static class HostServiceTicketPair {
      private final HostServiceTicket sourceTicket;
      private final HostServiceTicket destinationTicket;
      private HostSelection hostSelection;

      private HostServiceTicketPair(final HostServiceTicket sourceTicket, final HostServiceTicket destinationTicket,
            HostSelection hostSelection) {
         this.sourceTicket = sourceTicket;
         this.destinationTicket = destinationTicket;
         this.hostSelection = hostSelection;
      }

      public HostServiceTicket getSourceTicket() {
         return sourceTicket;
      }

      public HostServiceTicket getDestinationTicket() {
         return destinationTicket;
      }

      public HostSelection getHostSelection() {
         return hostSelection;
      }

      /**
       * Prints only the ticket host names, so session ids and thumbprints stay out of the debug
       * log lines that format the pair.
       */
      @Override
      public String toString() {
         return new StringBuilder()
               .append("[src=").append(sourceTicket.getHost())
               .append(", dest=").append(destinationTicket.getHost())
               .append("]").toString();
      }
   }
}
