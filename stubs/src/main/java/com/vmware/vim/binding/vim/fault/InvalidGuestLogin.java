// Stand-in for the management API's fault raised when guest credentials are refused.
package com.vmware.vim.binding.vim.fault;

public class InvalidGuestLogin extends VimFault {

   private static final long serialVersionUID = 1L;

   public InvalidGuestLogin(final String message) {
      super(message);
   }
}
