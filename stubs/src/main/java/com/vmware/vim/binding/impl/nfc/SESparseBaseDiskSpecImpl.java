// Stand-in for the file-copy (NFC) manager's implementation of a sparse base disk spec.
package com.vmware.vim.binding.impl.nfc;

import com.vmware.vim.binding.nfc.SESparseBaseDiskSpec;

import lombok.Data;

@Data
public class SESparseBaseDiskSpecImpl implements SESparseBaseDiskSpec {
   private String adapterType;
   private boolean preserveIdentity;
}
