// Stand-in for the file-copy (NFC) manager's spec of a file copied byte for byte.
package com.vmware.vim.binding.impl.nfc;

import com.vmware.vim.binding.nfc.FileSpec;

import lombok.Data;

@Data
public class RawFileSpecImpl implements FileSpec {
   /** Not used by the stand-in: whether an existing destination file is replaced. */
   private final Boolean overwrite;
   /** Not used by the stand-in: the size the source must have, or null for any size. */
   private final Long expectedSize;
}
