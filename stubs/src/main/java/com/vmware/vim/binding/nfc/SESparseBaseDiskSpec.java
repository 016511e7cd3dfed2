// Stand-in for the file-copy (NFC) manager's description of a space-efficient sparse base disk.
package com.vmware.vim.binding.nfc;

public interface SESparseBaseDiskSpec extends VirtualDiskSpec {
}
