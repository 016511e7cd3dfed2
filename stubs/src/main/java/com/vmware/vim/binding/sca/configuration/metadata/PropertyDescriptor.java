// Stand-in for the configuration metadata's property: one declared key with its type and facets.
package com.vmware.vim.binding.sca.configuration.metadata;

public class PropertyDescriptor {

   private final String name;
   private final TypeDescriptor type;
   private final XSFacet[] facets;

   public PropertyDescriptor(final String name, final TypeDescriptor type, final XSFacet[] facets) {
      this.name = name;
      this.type = type;
      this.facets = facets;
   }

   public String getName() {
      return name;
   }

   public TypeDescriptor getType() {
      return type;
   }

   public XSFacet[] getFacets() {
      return facets;
   }
}
