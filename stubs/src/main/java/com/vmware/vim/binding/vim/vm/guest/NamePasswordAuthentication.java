// Stand-in for the management API's guest credentials (user name and password).
package com.vmware.vim.binding.vim.vm.guest;

public interface NamePasswordAuthentication {

   String getUsername();

   String getPassword();
}
