package com.vmware.transfer.config.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.transfer.ServiceFixture;
import com.vmware.transfer.config.ConfigKey;
import com.vmware.transfer.impl.NfcTransfersTracker;
import com.vmware.transfer.impl.TransferServiceImpl;

import java.io.Reader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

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

   private static void set(final ConfigKey key, final String value) throws Exception {
      assertEquals(200, service.call("tsConfigService", "set", key.keyName(), value).status);
   }
}
