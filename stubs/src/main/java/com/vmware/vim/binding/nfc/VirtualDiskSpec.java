// Stand-in for the file-copy (NFC) manager's description of a virtual disk to copy.
package com.vmware.vim.binding.nfc;

public interface VirtualDiskSpec extends FileSpec {

   enum AdapterType { busLogic }

   /** @param adapterType the name of an {@link AdapterType} */
   void setAdapterType(String adapterType);

   /** @param preserveIdentity whether the copy keeps the disk's identity instead of giving it a new one */
   void setPreserveIdentity(boolean preserveIdentity);
}
