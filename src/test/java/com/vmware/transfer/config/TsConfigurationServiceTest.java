package com.vmware.transfer.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.transfer.ServiceFixture;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The configuration service's remote calls, through the started service. */
class TsConfigurationServiceTest {

   private static final String CONFIG = "tsConfigService";

   @RegisterExtension
   static final ServiceFixture service = new ServiceFixture(Map.of());

   @Test
   void setValueIsReturnedByGetAndList() throws Exception {
      final String key = ConfigKey.TRANSFER_THROTTLING_BANDWIDTH_TOTAL.keyName();
      assertEquals(200, service.call(CONFIG, "set", key, "100").status);
      assertEquals("100", service.call(CONFIG, "get", key).body.asText());
      final ServiceFixture.Reply list = service.call(CONFIG, "list");
      assertEquals(ConfigKey.values().length, list.body.size());
      assertEquals("100", list.body.get(key).asText());
   }

   @Test
   void unknownEmptyAndRefusedValuesFail() throws Exception {
      final String poolSize = ConfigKey.TRANSFER_THREADS_POOL_SIZE.keyName();
      assertEquals(404, service.call(CONFIG, "set", "transfer.no.such.key", "1").status);
      assertEquals(404, service.call(CONFIG, "get", "transfer.no.such.key").status);
      assertEquals(400, service.call(CONFIG, "set", poolSize, "").status);
      final ServiceFixture.Reply refused = service.call(CONFIG, "set", poolSize, "0");
      assertEquals(400, refused.status);
      assertEquals("InvalidArgument", refused.body.get("error").asText());
      assertEquals("20", service.call(CONFIG, "get", poolSize).body.asText());
   }
}
