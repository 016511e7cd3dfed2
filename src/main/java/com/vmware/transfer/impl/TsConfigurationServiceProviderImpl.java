/*
 * Serves the transfer service configuration to vAPI callers. get and set turn a configuration name
 * into a ConfigKey and delegate to the injected TsConfiguration, while list hands back its whole
 * map. Results are delivered through the AsyncContext, and failures are thrown as vAPI NotFound or
 * InvalidArgument errors built by VapiErrorBuilder.
 */
package com.vmware.transfer.impl;

import com.vmware.transfer.config.ConfigKey;
import com.vmware.transfer.config.TsConfiguration;
import com.vmware.transferinternal.TsConfigurationServiceProvider;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vsphere.vcde.scm.ConfigurationException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("tsConfigService")
public class TsConfigurationServiceProviderImpl
   implements TsConfigurationServiceProvider {

   private static final Logger logger = LoggerFactory
         .getLogger(TsConfigurationServiceProviderImpl.class);

   @Autowired
   private TsConfiguration tsConfiguration;

   @Override
   public void get(String configName, AsyncContext<String> asyncContext) {
      // ConfigKey.fromName yields null for a name with no matching key, and that case is reported
      // as NotFound carrying the given name.
      ConfigKey key = ConfigKey.fromName(configName);
      if (key == null) {
         logger.warn("No transfer service configuration matches "
               + "the configuration name {}", configName);
         throw VapiErrorBuilder.build(NotFound.class,
                  MessageKeys.configuration_key_not_found,
                  configName);
      }
      asyncContext.setResult(tsConfiguration.get(key));
   }

   @Override
   public void set(String configName, String configValue,
         AsyncContext<Void> asyncContext) {
      ConfigKey key = ConfigKey.fromName(configName);
      if (key == null) {
         logger.warn("No transfer service configuration matches "
               + "the configuration name {}", configName);
         throw VapiErrorBuilder.build(NotFound.class,
               MessageKeys.configuration_key_not_found, configName);
      }
      // StringUtils.isEmpty is true for both null and "", so either is rejected as InvalidArgument
      // before the stored configuration is read or changed.
      if (StringUtils.isEmpty(configValue)) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.configuration_value_empty, configValue, configName);
      }

      // The current value is fetched only so the debug log can show the old and new values side by
      // side.
      String currentValue = tsConfiguration.get(key);
      logger.debug("Updating config key {} from value {} to {}.",
            configName, currentValue, configValue);
      // Checking the value is left to TsConfiguration, and both of its rejection exceptions become
      // InvalidArgument with the cause's message appended.
      try {
         tsConfiguration.set(key, configValue);
      } catch (ConfigurationException | IllegalArgumentException cex) {
         logger.error("Configuration key value pair ({}, {}) is invalid.",
               configName, configValue, cex);
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.configuration_value_invalid,
               configValue, configName, cex.getMessage());
      }
      asyncContext.setResult(null);
   }

   @Override
   public void list(AsyncContext<Map<String, String>> asyncContext) {
      asyncContext.setResult(tsConfiguration.list());
   }

}
