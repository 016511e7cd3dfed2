// Stand-in for the management-server client library's source of file-copy (NFC) manager handles.
package com.vmware.vsphere.vcde.vspheremgmt.nfc;

import com.vmware.vsphere.vcde.vspheremgmt.standin.ManagementServerStandIn;

public class NfcHandleFactory {

   private final ManagementServerStandIn server;

   public NfcHandleFactory(final ManagementServerStandIn server) {
      this.server = server;
   }

   public NfcHandle borrowNfcHandle() {
      return new NfcHandle(server);
   }

   /**
    * @throws IllegalArgumentException when the id names another server than the stand-in
    */
   public NfcHandle borrowNfcHandle(final String serverGuid) {
      server.checkServerGuid(serverGuid);
      return borrowNfcHandle();
   }
}
