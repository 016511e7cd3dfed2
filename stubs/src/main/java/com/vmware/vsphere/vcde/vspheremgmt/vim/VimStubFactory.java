// Stand-in for the management-server client library's factory of managed object stubs.
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.standin.ManagementServerStandIn;

public class VimStubFactory {

   private final ManagementServerStandIn server;

   public VimStubFactory(final ManagementServerStandIn server) {
      this.server = server;
   }

   public Datacenter getDatacenter(final ManagedObjectReference ref) {
      return server.getDatacenter(ref);
   }

   public Datastore getDatastore(final ManagedObjectReference ref) {
      return server.getDatastore(ref);
   }

   public DatastoreBrowser getDatastoreBrowser(final ManagedObjectReference ref) {
      return server.getDatastoreBrowser(ref);
   }
}
