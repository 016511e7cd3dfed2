// Stand-in for the management-server client library's factory of the server's service objects.
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.vmware.vim.binding.vim.NfcService;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.vm.guest.FileManager;
import com.vmware.vsphere.vcde.vspheremgmt.standin.ManagementServerStandIn;

public class VcServiceStubFactory {

   private final ManagementServerStandIn server;

   public VcServiceStubFactory(final ManagementServerStandIn server) {
      this.server = server;
   }

   public NfcService getNfcService() {
      return server;
   }

   public SessionManager getSessionManager() {
      return server;
   }

   public FileManager getGuestFileManager() {
      return server.getGuestFileManager();
   }
}
