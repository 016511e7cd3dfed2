// Stand-in for the management data model's key/value pair.
package com.vmware.vim.binding.vmodl;

public class KeyAnyValue {

   private final String key;
   private final Object value;

   public KeyAnyValue(final String key, final Object value) {
      this.key = key;
      this.value = value;
   }

   public String getKey() {
      return key;
   }

   public Object getValue() {
      return value;
   }
}
