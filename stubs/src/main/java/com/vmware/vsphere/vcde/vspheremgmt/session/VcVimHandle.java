// Stand-in for the management-server client library's session handle, here on the in-process
// management server stand-in.
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.standin.ManagementServerStandIn;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcInventory;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcService;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcServiceStubFactory;

import java.util.concurrent.Future;

public class VcVimHandle implements AutoCloseable {

   private final ManagementServerStandIn server;

   public VcVimHandle(final ManagementServerStandIn server) {
      this.server = server;
   }

   public VcService getSvc() {
      return new VcService(server);
   }

   public VcInventory getInventory() {
      return new VcInventory(server);
   }

   public VcServiceStubFactory getServiceStubFactory() {
      return new VcServiceStubFactory(server);
   }

   /**
    * @return a future that ends with the task: its result, or an ExecutionException with its error
    */
   public <T> Future<T> monitorTask(final ManagedObjectReference task) {
      return server.monitorTask(task);
   }

   /** Gives the handle back; the stand-in keeps no state per handle. */
   @Override
   public void close() {
   }
}
