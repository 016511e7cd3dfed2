// Stand-in for the file-copy (NFC) manager's description of a virtual disk to copy.
package com.vmware.vim.binding.nfc;

public interface VirtualDiskSpec extends FileSpec {

   enum AdapterType { busLogic }

   /** @return the name of an {@link AdapterType} */
   String getAdapterType();

   void setAdapterType(String adapterType);

   /** @return whether the copy keeps the disk's identity instead of giving it a new one */
   boolean isPreserveIdentity();

   void setPreserveIdentity(boolean preserveIdentity);
}
