// Stand-in for the management-server client library's source of session handles.
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vsphere.vcde.vspheremgmt.standin.ManagementServerStandIn;

public class VcVimHandleFactory {

   private final ManagementServerStandIn server;

   public VcVimHandleFactory(final ManagementServerStandIn server) {
      this.server = server;
   }

   public VcVimHandle borrow() {
      return new VcVimHandle(server);
   }

   /**
    * @throws IllegalArgumentException when the id names another server than the stand-in
    */
   public VcVimHandle borrow(final String serverGuid) {
      server.checkServerGuid(serverGuid);
      return borrow();
   }
}
