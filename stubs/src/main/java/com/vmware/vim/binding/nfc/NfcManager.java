// Stand-in for the file-copy (NFC) manager of the management server, which copies files between
// datastores through their hosts.
package com.vmware.vim.binding.nfc;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface NfcManager {

   /**
    * @return the task that runs the copies, in order
    */
   ManagedObjectReference copy(CopySpec[] copySpecs);
}
