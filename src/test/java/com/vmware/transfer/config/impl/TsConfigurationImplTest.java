package com.vmware.transfer.config.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.transfer.ServiceFixture;
import com.vmware.transfer.config.ConfigKey;
import com.vmware.transfer.impl.NfcTransfersTracker;
import com.vmware.transfer.impl.TransferServiceImpl;
import com.vmware.vcde.concurrent.BackgroundExecutorService;
import com.vmware.vsphere.vcde.scm.RemoteConfigurationReadyEvent;

import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * What configuration changes do to the service's beans, from a settings copy that lacks a key with
 * a default.
 */
class TsConfigurationImplTest {

   @RegisterExtension
   static final ServiceFixture service = new ServiceFixture(Collections.singletonMap(ConfigKey.TRANSFER_HTTP_CLIENT_HTTP_PROXY_HOST.keyName(), null));
   private static TransferServiceImpl transfers;
   private static NfcTransfersTracker tracker;

   @BeforeAll
   static void start() throws Exception {
      transfers = service.context.getBean(TransferServiceImpl.class);
      tracker = service.context.getBean(NfcTransfersTracker.class);
   }

   @Test
   void missingKeyWithDefaultIsAddedToTheFileAtStart() throws Exception {
      final Properties saved = new Properties();
      try (Reader in = Files.newBufferedReader(service.settings)) {
         saved.load(in);
      }
      assertEquals(ConfigKey.Constants.PROXY_HOST_CONFIG_VALUE_NO_PROXY,
            saved.getProperty(ConfigKey.TRANSFER_HTTP_CLIENT_HTTP_PROXY_HOST.keyName()));
      assertEquals(ConfigKey.Constants.PROXY_HOST_CONFIG_VALUE_NO_PROXY, transfers.getHttpProxyHost());
   }

   @Test
   void setReachesThrottleNfcTrackerAndProxy() throws Exception {
      set(ConfigKey.TRANSFER_THROTTLING_BANDWIDTH_TOTAL, "100");
      assertEquals(100, transfers.getTransferThrottle().getTotalBandwidthRateLimit());
      set(ConfigKey.TRANSFER_NFC_MAX_CONCURRENT_TRANSFERS_PER_HOST, "3");
      assertEquals(3, tracker.getMaxConcurrentNfcTransfers());
      set(ConfigKey.TRANSFER_HTTP_CLIENT_HTTPS_PROXY_PORT, "3128");
      set(ConfigKey.TRANSFER_HTTP_CLIENT_HTTPS_PROXY_HOST, "proxy.example.com");
      assertEquals("proxy.example.com", transfers.getHttpsProxyHost());
      assertEquals(3128, transfers.getHttpsProxyPort());
   }

   /** Change detection runs a minute after the store is ready: this test waits for it once. */
   @Test
   void editsOfTheStoreAreDetected() throws Exception {
      Files.writeString(service.settings, Files.readString(service.settings)
            .replaceFirst("(?m)^(" + ConfigKey.TRANSFER_HTTP_CLIENT_HTTPS_PROXY_HOST.keyName() + ")\\s*=.*$", "$1=edited.example.com")
            .replaceFirst("(?m)^(" + ConfigKey.TRANSFER_NFC_MAX_CONCURRENT_TRANSFERS_PER_HOST.keyName() + ")\\s*=.*$", "$1=5"));
      final long end = System.currentTimeMillis() + 90_000;
      while ((tracker.getMaxConcurrentNfcTransfers() != 5 || !"edited.example.com".equals(transfers.getHttpsProxyHost()))
            && System.currentTimeMillis() < end) {
         Thread.sleep(500);
      }
      assertEquals(5, tracker.getMaxConcurrentNfcTransfers());
      assertEquals("edited.example.com", transfers.getHttpsProxyHost());
   }

   /** A run that meets a key whose line was deleted still applies the other edits. */
   @Test
   void detectionSurvivesAKeyWithoutValue() throws Exception {
      final Runnable task = captureDetectionTask();
      final String saved = Files.readString(service.settings);
      Files.writeString(service.settings, saved
            .replaceFirst("(?m)^" + ConfigKey.TRANSFER_THROTTLING_BANDWIDTH_TOTAL.keyName() + "\\s*=.*\\R?", "")
            .replaceFirst("(?m)^(" + ConfigKey.TRANSFER_NFC_MAX_CONCURRENT_TRANSFERS_PER_HOST.keyName() + ")\\s*=.*$", "$1=7"));
      try {
         final long end = System.currentTimeMillis() + 20_000;
         while (tracker.getMaxConcurrentNfcTransfers() != 7 && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            task.run();
         }
         assertEquals(7, tracker.getMaxConcurrentNfcTransfers());
      } finally {
         Files.writeString(service.settings, saved);
      }
   }

   /** Has the configuration bean schedule its change detection once more, and returns that task. */
   private static Runnable captureDetectionTask() throws Exception {
      final TsConfigurationImpl config = service.context.getBean(TsConfigurationImpl.class);
      final Field executor = TsConfigurationImpl.class.getDeclaredField("backgroundExecutor");
      executor.setAccessible(true);
      final Object started = executor.get(config);
      final Runnable[] task = new Runnable[1];
      executor.set(config, new BackgroundExecutorService() {
         @Override
         public ScheduledFuture<?> scheduleWithFixedDelay(final Runnable runnable, final long initialDelay,
                                                          final long delay, final TimeUnit unit) {
            task[0] = runnable;
            return null;
         }
      });
      try {
         config.onApplicationEvent(new RemoteConfigurationReadyEvent(config));
      } finally {
         executor.set(config, started);
      }
      return task[0];
   }

   private static void set(final ConfigKey key, final String value) throws Exception {
      assertEquals(200, service.call("tsConfigService", "set", key.keyName(), value).status);
   }
}
