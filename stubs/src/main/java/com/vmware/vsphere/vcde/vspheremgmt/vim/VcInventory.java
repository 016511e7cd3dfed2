// Stand-in for the management-server client library's inventory view.
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.standin.ManagementServerStandIn;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class VcInventory {

   private final ManagementServerStandIn server;

   public VcInventory(final ManagementServerStandIn server) {
      this.server = server;
   }

   public Future<List<ManagedObjectReference>> getDatacenters() {
      return CompletableFuture.completedFuture(server.getDatacenters());
   }

   public Datastore getDatastore(final ManagedObjectReference ref) {
      return server.getDatastore(ref);
   }

   public HostSystem getHostSystem(final ManagedObjectReference ref) {
      return server.getHost(ref);
   }

   public VirtualMachine getVm(final ManagedObjectReference ref) {
      return server.getGuestFileManager().getVm(ref);
   }

   public Task getTask(final ManagedObjectReference ref) {
      return server.getTask(ref);
   }
}
