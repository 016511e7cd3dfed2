// Stand-in for the management data model's fault raised when a reference names no object.
package com.vmware.vim.binding.vmodl.fault;

public class ManagedObjectNotFound extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public ManagedObjectNotFound(final String message) {
      super(message);
   }
}
