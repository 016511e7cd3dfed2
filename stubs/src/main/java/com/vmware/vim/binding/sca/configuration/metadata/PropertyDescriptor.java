// Stand-in for the configuration metadata's property: one declared key.
package com.vmware.vim.binding.sca.configuration.metadata;

public class PropertyDescriptor {

   private final String name;

   public PropertyDescriptor(final String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }
}
