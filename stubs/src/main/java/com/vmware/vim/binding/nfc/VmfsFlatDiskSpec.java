// Stand-in for the file-copy (NFC) manager's description of a flat virtual disk on a datastore.
package com.vmware.vim.binding.nfc;

public interface VmfsFlatDiskSpec extends FlatDiskSpec {
}
