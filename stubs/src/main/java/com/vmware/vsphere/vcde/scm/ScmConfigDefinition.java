// Stand-in for a configuration definition registered with the configuration store: it declares
// its keys and validates their values.
package com.vmware.vsphere.vcde.scm;

import com.vmware.vim.binding.sca.configuration.ConfigurationDefinition;

public interface ScmConfigDefinition {

   ConfigurationDefinition getDefintion();

   boolean validate(String configName, Object value);
}
