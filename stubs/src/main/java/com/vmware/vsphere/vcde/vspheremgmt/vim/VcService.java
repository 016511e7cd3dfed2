// Stand-in for the management-server client library's service connection: what the server is and
// where it is, and the factories of its objects.
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vsphere.vcde.vspheremgmt.standin.ManagementServerStandIn;

import java.net.URI;

public class VcService {

   private final ManagementServerStandIn server;

   public VcService(final ManagementServerStandIn server) {
      this.server = server;
   }

   public AboutInfo getAboutinfo() {
      return server.getAboutInfo();
   }

   public URI getUri() {
      return server.getUri();
   }

   public VimStubFactory getStubFactory() {
      return new VimStubFactory(server);
   }

   public VcServiceStubFactory getVcStubFactory() {
      return new VcServiceStubFactory(server);
   }
}
