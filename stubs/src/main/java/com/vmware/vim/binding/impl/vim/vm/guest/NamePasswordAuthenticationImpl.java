// Stand-in for the management API's implementation of guest credentials.
package com.vmware.vim.binding.impl.vim.vm.guest;

import com.vmware.vim.binding.vim.vm.guest.NamePasswordAuthentication;

import lombok.Data;
import lombok.ToString;

@Data
public class NamePasswordAuthenticationImpl implements NamePasswordAuthentication {
   private final boolean interactiveSession;
   private final String username;
   @ToString.Exclude
   private final String password;
}
