// Stand-in for the configuration store's refusal: thrown when a registered configuration
// definition does not accept a value.
package com.vmware.vsphere.vcde.scm;

public class ConfigurationException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public ConfigurationException(final String message) {
      super(message);
   }
}
