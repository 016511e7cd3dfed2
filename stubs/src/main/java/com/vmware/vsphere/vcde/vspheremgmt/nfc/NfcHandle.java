// Stand-in for the management-server client library's handle on the file-copy (NFC) manager.
package com.vmware.vsphere.vcde.vspheremgmt.nfc;

import com.vmware.vim.binding.nfc.NfcManager;
import com.vmware.vsphere.vcde.vspheremgmt.standin.ManagementServerStandIn;

public class NfcHandle implements AutoCloseable {

   private final ManagementServerStandIn server;

   public NfcHandle(final ManagementServerStandIn server) {
      this.server = server;
   }

   public NfcManager getNfcManager() {
      return server.getNfcManager();
   }

   @Override
   public void close() {
   }
}
