// Stand-in for the file-copy (NFC) manager's spec of a file copied byte for byte.
package com.vmware.vim.binding.impl.nfc;

import com.vmware.vim.binding.nfc.FileSpec;

import lombok.Data;

@Data
public class RawFileSpecImpl implements FileSpec {
   /** Whether an existing destination file is replaced. */
   private final Boolean overwrite;
   /** The size the source must have, or null to copy whatever size it has. */
   private final Long expectedSize;
}
