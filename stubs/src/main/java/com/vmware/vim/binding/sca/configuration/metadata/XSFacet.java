// Stand-in for the configuration metadata's facet: one constraint (kind and value) on a property.
package com.vmware.vim.binding.sca.configuration.metadata;

public class XSFacet {

   private final XSFacetType type;
   private final Object value;

   public XSFacet(final XSFacetType type, final Object value) {
      this.type = type;
      this.value = value;
   }

   public XSFacetType getType() {
      return type;
   }

   public Object getValue() {
      return value;
   }
}
