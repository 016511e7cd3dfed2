// Stand-in for the management API's checked fault, the base of the faults its calls declare.
package com.vmware.vim.binding.vim.fault;

public class VimFault extends Exception {

   private static final long serialVersionUID = 1L;

   public VimFault(final String message) {
      super(message);
   }
}
