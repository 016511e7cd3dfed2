package com.vmware.transfer.config.impl;

import com.vmware.transfer.config.ConfigKey;
import com.vmware.transfer.config.TsConfiguration;
import com.vmware.transfer.impl.NfcTransfersTracker;
import com.vmware.transfer.impl.TransferServiceImpl;
import com.vmware.vcde.concurrent.BackgroundExecutorService;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vsphere.vcde.scm.RemoteConfigurationReadyEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * The implementation of the TsConfig feature, backed by the configured
 * configuration service.
 *
 * Additionally, the implementation detects changes in configuration values
 * and triggers an update of the corresponding components values, e.g.
 * max number of concurrent transfers per host is changed
 */
@Component
public class TsConfigurationImpl implements TsConfiguration, ApplicationListener<RemoteConfigurationReadyEvent> {

   private static final Logger logger = LoggerFactory.getLogger(TsConfigurationImpl.class);

   @Autowired
   @Qualifier("tsScmConfigurationService")
   private ConfigurationService configService;
   @Autowired
   private TransferServiceImpl transferService;
   @Autowired
   private NfcTransfersTracker nfcTransfersTracker;
   @Autowired
   private BackgroundExecutorService backgroundExecutor;

   private ConcurrentMap<String, String> currentConfigurationValues;

   @Override
   public String get(final ConfigKey configKey) {
      // Only checked when assertions are enabled; the other getters dereference configKey with no
      // check.
      assert (configKey != null);
      return configService.getString(configKey.keyName());
   }

   @Override
   public int getInt(final ConfigKey configKey) {
      return configService.getInt(configKey.keyName());
   }

   @Override
   public long getLong(final ConfigKey configKey) {
      return configService.getLong(configKey.keyName());
   }

   @Override
   public boolean getBoolean(final ConfigKey configKey) {
      return configService.getBoolean(configKey.keyName());
   }

   /**
    * The setter and onConfigChange run only when the new value differs from the stored one;
    * setting the same value twice is a no-op.
    */
   @Override
   public void set(final ConfigKey configKey, final String value)  {
      final Object oldValue = configService.getProperty(configKey.keyName());
      if (!ObjectUtils.equals(value, oldValue)) {
         configService.setProperty(configKey.keyName(), value);
         logger.info("Configuration (name: {}, value: {}) has been set (was: {}).",
               configKey.keyName(), value, oldValue);
         onConfigChange(configKey, value);
      }
   }

   @Override
   public Map<String, String> list() {
      final Map<String, String> configs = new HashMap<>();
      for (ConfigKey key : ConfigKey.values()) {
         final String configName = key.keyName();
         final String configValue = configService.getString(configName);
         configs.put(configName, configValue);
      }
      return configs;
   }

   /**
    * Cases deliberately fall through: a change to max concurrent transfers or to any proxy key
    * also re-reads and re-applies every proxy setting below it, ending at the HTTPS port. A bad
    * value only skips its own setter, because IllegalArgumentException is caught per step.
    */
   public void onConfigChange(final ConfigKey configKey, final String value) {
      switch (configKey) {
      case TRANSFER_THROTTLING_BANDWIDTH_TOTAL:
         try {
            // The value is re-read from the configuration service and the passed value is ignored,
            // so the service stays the source of truth.
            final int bandwidth = getInt(ConfigKey.TRANSFER_THROTTLING_BANDWIDTH_TOTAL);
            transferService.getTransferThrottle().setTotalBandwidthRateLimit(bandwidth);
         } catch (IllegalArgumentException ex) {
            logger.warn("Invalid throttling bandwidth limit value, should be positive integer or zero.");
         }
         break;
      case TRANSFER_NFC_MAX_CONCURRENT_TRANSFERS_PER_HOST:
         try {
            final int maxTransfers = getInt(ConfigKey.TRANSFER_NFC_MAX_CONCURRENT_TRANSFERS_PER_HOST);
            nfcTransfersTracker.setMaxConcurrentNfcTransfers(maxTransfers);
         } catch (IllegalArgumentException ex) {
            logger.warn("Invalid max transfers per host value, should be positive integer less than or equal 64.");
         }
         // falls through and re-applies the proxy settings
      case TRANSFER_HTTP_CLIENT_HTTP_PROXY_HOST:
         final String httpProxyHost = get(ConfigKey.TRANSFER_HTTP_CLIENT_HTTP_PROXY_HOST);
         transferService.setHttpProxyHost(httpProxyHost);
      case TRANSFER_HTTP_CLIENT_HTTP_PROXY_PORT:
         try {
            final int httpProxyPort = getInt(ConfigKey.TRANSFER_HTTP_CLIENT_HTTP_PROXY_PORT);
            transferService.setHttpProxyPort(httpProxyPort);
         } catch (IllegalArgumentException e) {
            logger.warn("Invalid http proxy port, should be positive integer less than or equal 65535.");
         }
      case TRANSFER_HTTP_CLIENT_HTTPS_PROXY_HOST:
         final String httpsProxyHost = get(ConfigKey.TRANSFER_HTTP_CLIENT_HTTPS_PROXY_HOST);
         transferService.setHttpsProxyHost(httpsProxyHost);
      case TRANSFER_HTTP_CLIENT_HTTPS_PROXY_PORT:
         try {
            final int httpsProxyPort = getInt(ConfigKey.TRANSFER_HTTP_CLIENT_HTTPS_PROXY_PORT);
            transferService.setHttpsProxyPort(httpsProxyPort);
         } catch (IllegalArgumentException e) {
            logger.warn("Invalid https proxy port, should be positive integer less than or equal 65535.");
         }
         break;
      default:
         break;
      }
   }

   @Override
   public void onApplicationEvent(final RemoteConfigurationReadyEvent event) {
      submitConfigChangesDetectionTask();
   }

   private void notifyConfigChanges(final Map<String, String> oldValues,
                                    final Map<String, String> newValues) {
      logger.trace("Trying to detect if there are any changes in configuration.");
      boolean changeFound = false;
      // Keys missing from newValues are never compared, so a removal is not reported.
      for (final String key : newValues.keySet()) {
         final String oldValue = oldValues.get(key);
         final String newValue = newValues.get(key);
         if (!ObjectUtils.equals(oldValue, newValue)) {
            logger.info("Detected configuration change (name: {}, value: {}) has been set (was: {}).",
                  key, newValue, oldValue);
            // fromName may return null for a name that is not a ConfigKey, and switching on a null
            // enum throws NullPointerException. The keys come from list(), so they are always
            // ConfigKey names.
            onConfigChange(ConfigKey.fromName(key), newValue);
            changeFound = true;
         }
      }
      if (!changeFound) {
         logger.trace("No changes in configuration found.");
      }
   }

   private void submitConfigChangesDetectionTask() {
      logger.debug("Reading initial configuration.");
      // The snapshot is taken before the task is scheduled, so only later edits count as changes.
      // If the read failed, the map starts empty and the first run reports every key as changed.
      currentConfigurationValues = readInitialConfigValues();
      logger.debug("Initial configuration read ({} values), submitting change detection task.", currentConfigurationValues.size());
      // First run after one minute, then one minute after each run finishes. Every
      // RemoteConfigurationReadyEvent schedules another task and replaces the snapshot.
      backgroundExecutor.scheduleWithFixedDelay(new Runnable() {
         @Override
         public void run() {
            // An exception must not escape: the executor would silently cancel all later runs.
            try {
               final Map<String, String> newConfigurationValues = list();
               // A key without a value counts as missing, so its removal is not reported.
               newConfigurationValues.values().removeIf(Objects::isNull);
               notifyConfigChanges(currentConfigurationValues, newConfigurationValues);
               // putAll never removes keys, so the snapshot only grows or gets overwritten.
               currentConfigurationValues.putAll(newConfigurationValues);
            } catch (Exception ex) {
               logger.warn("There was an issue, during configuration change detection, will retry on the next run", ex);
            }
         }
      }, 1, 1, TimeUnit.MINUTES);
   }

   private ConcurrentMap<String, String> readInitialConfigValues() {
      Map<String, String> values;
      try {
         values = list();
      } catch (Exception ex) {
         logger.warn("There was an issue, during initial configuration retrieval, pretend that configuration was empty", ex);
         values = Collections.emptyMap();
      }
      // A concurrent copy, because the background task updates it while other threads may read it.
      return new ConcurrentHashMap<>(values);
   }
}
