// Stand-in for the management API's fault about a file (missing, already there, unreadable).
package com.vmware.vim.binding.vim.fault;

public class FileFault extends VimFault {

   private static final long serialVersionUID = 1L;

   private final String file;

   public FileFault(final String file, final String message) {
      super(message);
      this.file = file;
   }

   public String getFile() {
      return file;
   }
}
