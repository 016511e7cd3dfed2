// Stand-in for the management API's virtual machine: the host it runs on and its guest type.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import lombok.Data;

public interface VirtualMachine {

   RuntimeInfo getRuntime();

   ConfigInfo getConfig();

   @Data
   class RuntimeInfo {
      private final ManagedObjectReference host;
   }

   @Data
   class ConfigInfo {
      private final String guestId;
   }
}
