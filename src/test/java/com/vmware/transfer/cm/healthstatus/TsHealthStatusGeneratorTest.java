/*
 * Checks the running service's health URL, with the service started once for the class by
 * ServiceFixture with no overrides. It first expects GREEN. It then registers a YELLOW and a GREEN
 * reporter through a fresh generator and expects the merged answer to take the YELLOW status and
 * its message. After the YELLOW reporter is unregistered, it expects GREEN again.
 */
package com.vmware.transfer.cm.healthstatus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.Status;
import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.StatusInfo;
import com.vmware.transfer.ServiceFixture;
import com.vmware.vcde.common.services.cm.health.ServiceHealthReporter;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The health URL of the started service. */
class TsHealthStatusGeneratorTest {

   @RegisterExtension
   static final ServiceFixture service = new ServiceFixture(Map.of());

   @Test
   void healthAnswersTheMergedStatusOfTheReporters() throws Exception {
      assertEquals("GREEN", health().get("status").asText());

      // the reporters are shared by every generator, the service's own included
      final TsHealthStatusGenerator generator = new TsHealthStatusGenerator();
      final ServiceHealthReporter degraded = () -> new StatusInfo(Status.YELLOW, List.of("disk nearly full"));
      generator.registerHealthReporters(degraded, () -> new StatusInfo(Status.GREEN, List.of()));
      final JsonNode merged = health();
      assertEquals("YELLOW", merged.get("status").asText());
      assertEquals("disk nearly full", merged.get("messages").get(0).asText());

      // Only the degraded reporter is removed; the GREEN one stays registered for the rest of the
      // class.
      generator.unregisterHealthReporter(degraded);
      assertEquals("GREEN", health().get("status").asText());
   }

   private static JsonNode health() throws Exception {
      final HttpResponse<String> response = ServiceFixture.HTTP.send(
            HttpRequest.newBuilder(URI.create(service.base + "health")).build(), HttpResponse.BodyHandlers.ofString());
      // 200 is expected even when the status is YELLOW, so the health state is read from the body,
      // not from the HTTP code.
      assertEquals(200, response.statusCode());
      return ServiceFixture.JSON.readTree(response.body());
   }
}
