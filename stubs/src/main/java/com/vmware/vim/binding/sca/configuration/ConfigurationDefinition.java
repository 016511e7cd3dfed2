// Stand-in for the configuration metadata's definition: a structured type whose properties are
// the declared keys. Only the type is kept; nothing reads the name.
package com.vmware.vim.binding.sca.configuration;

import com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor;

public class ConfigurationDefinition {

   private final TypeDescriptor type;

   public ConfigurationDefinition(final String name, final TypeDescriptor type) {
      this.type = type;
   }

   public TypeDescriptor getType() {
      return type;
   }
}
