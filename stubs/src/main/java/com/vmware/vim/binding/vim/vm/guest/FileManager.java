// Stand-in for the management API's guest file manager: URLs that move one file into or out of a
// virtual machine's guest.
package com.vmware.vim.binding.vim.vm.guest;

import com.vmware.vim.binding.vim.fault.VimFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import lombok.Data;

public interface FileManager {

   /**
    * @return a URL that takes the file's bytes, exactly fileSize of them, with PUT
    */
   String initiateFileTransferToGuest(ManagedObjectReference vm, NamePasswordAuthentication auth,
                                      String guestFilePath, FileAttributes fileAttributes,
                                      long fileSize, boolean overwrite) throws VimFault;

   FileTransferInformation initiateFileTransferFromGuest(ManagedObjectReference vm,
                                                         NamePasswordAuthentication auth,
                                                         String guestFilePath) throws VimFault;

   /** Attributes given to a file written into a guest. */
   interface FileAttributes {
   }

   @Data
   class FileTransferInformation {
      private final String url;
   }
}
