package com.vmware.transfer.config.impl;

import com.vmware.transfer.config.ConfigKey;
import com.vmware.vim.binding.sca.configuration.ConfigurationDefinition;
import com.vmware.vim.binding.sca.configuration.metadata.PropertyDescriptor;
import com.vmware.vsphere.vcde.scm.ScmConfigDefinition;
import com.vmware.vsphere.vcde.scm.ScmConfigurationUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.annotation.Order;

@Order(2)
public class TsConfigurationDefinitionImpl implements ScmConfigDefinition {

   /**
    * Built once per instance at construction, so getDefintion returns the same definition object
    * on every call; ConfigKey values added later are not picked up.
    */
   private final ConfigurationDefinition CONFIG_RESOURCES = createConfigDefinition();

   @Override
   public ConfigurationDefinition getDefintion() {
      return CONFIG_RESOURCES;
   }

   @Override
   public boolean validate(final String configName, final Object value) {
      final ConfigKey configKey = ConfigKey.fromName(configName);
      // Unknown names are rejected here instead of failing inside a key-specific check.
      return configKey != null && configKey.validate(value);
   }

   private ConfigurationDefinition createConfigDefinition() {
      final ConfigKey[] keys = ConfigKey.values();
      // One descriptor per ConfigKey, in enum declaration order, and each one is passed false.
      final List<PropertyDescriptor> configDescriptors = new ArrayList<>(keys.length);

      for (ConfigKey key : keys) {
         configDescriptors.add(
               ScmConfigurationUtil.prop(key.keyName(), key.title(), key.description(), key.type(),
               key.constraintParams(), false, key.getAdditionalProps()));
      }

      return new ConfigurationDefinition("ts.py",
            ScmConfigurationUtil.type("transfer.services.title",
            "transfer.services.label",
            "transfer.services.description",
            configDescriptors.toArray(new PropertyDescriptor[keys.length])));
   }
}
