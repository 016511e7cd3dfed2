package com.vmware.transfer.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConfigKeyTest {

   @Test
   void integerKeysKeepTheirBounds() {
      assertTrue(ConfigKey.TRANSFER_THREADS_POOL_SIZE.validate("1"));
      assertTrue(ConfigKey.TRANSFER_THREADS_POOL_SIZE.validate("100"));
      assertFalse(ConfigKey.TRANSFER_THREADS_POOL_SIZE.validate("0"));
      assertFalse(ConfigKey.TRANSFER_THREADS_POOL_SIZE.validate("101"));
      assertFalse(ConfigKey.TRANSFER_THREADS_POOL_SIZE.validate("many"));
      assertFalse(ConfigKey.TRANSFER_ITEM_TARGET_FLUSH_INTERVAL.validate("1"));
   }

   @Test
   void stringKeyWithoutEnumerationAcceptsAnyValue() {
      assertTrue(ConfigKey.TRANSFER_HTTP_CLIENT_HTTPS_PROXY_HOST.validate("proxy.example.com"));
      assertTrue(ConfigKey.TRANSFER_HTTP_CLIENT_HTTP_PROXY_HOST
            .validate(ConfigKey.Constants.PROXY_HOST_CONFIG_VALUE_NO_PROXY));
   }
}
