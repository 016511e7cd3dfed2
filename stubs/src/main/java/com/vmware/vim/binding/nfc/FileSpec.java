// Stand-in for the file-copy (NFC) manager's description of the file a copy moves and of the form
// the copy takes.
package com.vmware.vim.binding.nfc;

public interface FileSpec {
}
