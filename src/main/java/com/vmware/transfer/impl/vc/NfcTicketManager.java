/*
 * Obtains a host service ticket for NFC file management on a datastore, requested through a given
 * host. Both public entry points delegate to one private routine. One borrows a VIM handle from
 * the injected factory for the single call, and the other uses a handle the caller already holds.
 * The routine gets the NFC service stub, asks it for the ticket, logs the request and returns the
 * ticket.
 */
package com.vmware.transfer.impl.vc;

import com.vmware.vim.binding.vim.HostServiceTicket;
import com.vmware.vim.binding.vim.NfcService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A helper class to acquire service tickets for the fileManagement
 * operation on a datastore.
 */
@Service
public class NfcTicketManager {

   private static final Logger logger = LoggerFactory.getLogger(NfcTicketManager.class);

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   public HostServiceTicket acquireNfcTicket(final ManagedObjectReference datastoreMoRef,
                                             final ManagedObjectReference hostMoRef) {
      // Try-with-resources closes the borrowed handle when the block exits, even if the ticket
      // request throws.
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         return doAcquireNfcTicket(datastoreMoRef, hostMoRef, vimHandle);
      }
   }

   /**
    * The caller owns this handle, and it is not closed here.
    */
   public HostServiceTicket acquireNfcTicket(VcVimHandle vimHandle,
                                             final ManagedObjectReference datastoreMoRef,
                                             final ManagedObjectReference hostMoRef) {
      return doAcquireNfcTicket(datastoreMoRef, hostMoRef, vimHandle);
   }

   private HostServiceTicket doAcquireNfcTicket(final ManagedObjectReference datastoreMoRef,
                                                final ManagedObjectReference hostMoRef,
                                                VcVimHandle vimHandle) {
      final NfcService nfcService = vimHandle.getServiceStubFactory().getNfcService();
      final HostServiceTicket nfcTicket = nfcService.fileManagement(datastoreMoRef, hostMoRef);
      logger.debug("acquired nfc ticket for datastore '{}' using host '{}'", datastoreMoRef, hostMoRef);
      // The assert runs only when JVM assertions are enabled; otherwise a ticket without a host is
      // returned unchecked.
      assert nfcTicket.getHost() != null;
      return nfcTicket;
   }
}
