// Stand-in for the management API's implementations of the guest file manager's data objects.
package com.vmware.vim.binding.impl.vim.vm.guest;

import com.vmware.vim.binding.vim.vm.guest.FileManager;

import lombok.Data;

public class FileManager_Impl {

   @Data
   public static class WindowsFileAttributesImpl implements FileManager.FileAttributes {
   }

   @Data
   public static class PosixFileAttributesImpl implements FileManager.FileAttributes {
      /** Unix permission bits, e.g. 0744. */
      private Long permissions;
   }
}
