// Stand-in for the configuration metadata's type: a simple type name ("INTEGER", "STRING") or a
// structured type with properties.
package com.vmware.vim.binding.sca.configuration.metadata;

public class TypeDescriptor {

   private final String name;
   private final PropertyDescriptor[] properties;

   public TypeDescriptor(final String name, final PropertyDescriptor[] properties) {
      this.name = name;
      this.properties = properties;
   }

   public String getName() {
      return name;
   }

   public PropertyDescriptor[] getProperties() {
      return properties;
   }
}
