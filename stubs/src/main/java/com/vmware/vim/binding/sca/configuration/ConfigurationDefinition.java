// Stand-in for the configuration metadata's definition: a named structured type whose properties
// are the declared keys.
package com.vmware.vim.binding.sca.configuration;

import com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor;

public class ConfigurationDefinition {

   private final String name;
   private final TypeDescriptor type;

   public ConfigurationDefinition(final String name, final TypeDescriptor type) {
      this.name = name;
      this.type = type;
   }

   public String getName() {
      return name;
   }

   public TypeDescriptor getType() {
      return type;
   }
}
