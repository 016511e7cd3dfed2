// Stand-in for the file-copy (NFC) manager's implementation of a flat disk spec.
package com.vmware.vim.binding.impl.nfc;

import com.vmware.vim.binding.nfc.VmfsFlatDiskSpec;

import lombok.Data;

@Data
public class VmfsFlatDiskSpecImpl implements VmfsFlatDiskSpec {
   private String adapterType;
   private boolean preserveIdentity;
   private String allocateType;
}
