// Stand-in for the configuration metadata helpers: builders of types, properties, facets and
// attributes.
package com.vmware.vsphere.vcde.scm;

import com.vmware.vim.binding.sca.configuration.metadata.PropertyDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacet;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacetType;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacetType.XSFacetTypeChoice;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

public final class ScmConfigurationUtil {

   private ScmConfigurationUtil() {
   }

   /** A simple type such as "INTEGER" or "STRING". */
   public static TypeDescriptor type(final String name) {
      return new TypeDescriptor(name, new PropertyDescriptor[0]);
   }

   /** A structured type holding properties; the label and description are not kept. */
   public static TypeDescriptor type(final String name, final String label, final String description,
                                     final PropertyDescriptor[] properties) {
      return new TypeDescriptor(name, properties);
   }

   public static XSFacet facet(final XSFacetTypeChoice choice, final Object value) {
      return new XSFacet(new XSFacetType(choice), value);
   }

   /** A flag attribute, set to true. */
   public static KeyAnyValue attr(final String name) {
      return new KeyAnyValue(name, Boolean.TRUE);
   }

   /** A property; only its name is kept, which the store checks when a value is set. */
   public static PropertyDescriptor prop(final String name, final String title, final String description,
                                         final TypeDescriptor type, final XSFacet[] facets,
                                         final boolean readOnly, final KeyAnyValue[] attributes) {
      return new PropertyDescriptor(name);
   }
}
