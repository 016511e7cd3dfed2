// Stand-in for the management data model's key/value pair. Nothing reads an attribute back, so
// neither its key nor its value is kept.
package com.vmware.vim.binding.vmodl;

public class KeyAnyValue {

   public KeyAnyValue(final String key, final Object value) {
   }
}
