// Stand-in for the file-copy (NFC) manager's description of a flat virtual disk.
package com.vmware.vim.binding.nfc;

public interface FlatDiskSpec extends VirtualDiskSpec {

   enum AllocateType { thin, zeroedthick, eagerzeroedthick }

   /** @param allocateType the name of an {@link AllocateType} */
   void setAllocateType(String allocateType);
}
