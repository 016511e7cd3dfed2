// Stand-in for the management API's fault about a datastore that does not exist or is not usable.
package com.vmware.vim.binding.vim.fault;

public class InvalidDatastore extends VimFault {

   private static final long serialVersionUID = 1L;

   public InvalidDatastore(final String message) {
      super(message);
   }
}
