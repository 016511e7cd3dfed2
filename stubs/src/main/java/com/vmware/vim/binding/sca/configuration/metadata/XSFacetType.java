// Stand-in for the configuration metadata's facet kind; getChoice gives the constant's name.
package com.vmware.vim.binding.sca.configuration.metadata;

public class XSFacetType {

   /** The kinds of constraint, named as in XML Schema facets. */
   public enum XSFacetTypeChoice {
      MINEXCLUSIVE,
      MININCLUSIVE,
      MAXINCLUSIVE,
      ENUMERATION
   }

   private final XSFacetTypeChoice choice;

   public XSFacetType(final XSFacetTypeChoice choice) {
      this.choice = choice;
   }

   public String getChoice() {
      return choice.name();
   }
}
