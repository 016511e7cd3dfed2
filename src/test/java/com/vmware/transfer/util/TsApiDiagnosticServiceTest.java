/*
 * Calls the tsDiagnosticService bean over the same HTTP path that clients use, with one
 * ServiceFixture shared by every test. The connectivity checks are compared with the fixed answers
 * they give in this setup. The counter tests create sessions through the local createSession
 * helper, which sends X-Operation-Id. Diagnostics recorded during the call and during the item's
 * run are therefore kept under that id, and the tests read, wait on and clear them there.
 */
package com.vmware.transfer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.transfer.ServiceFixture;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The diagnostics service's remote calls, through the started service. */
class TsApiDiagnosticServiceTest {

   private static final String DIAGNOSTICS = "tsDiagnosticService";
   /** An item that copies a text to the sink. */
   private static final Object TEXT = ServiceFixture.item("a.txt", Map.of("uri", "text:/", "content", "abc"),
         ServiceFixture.endpoint("sink:/"));

   @RegisterExtension
   static final ServiceFixture service = new ServiceFixture(Map.of());

   @Test
   void connectivityTestsAnswerAsCoded() throws Exception {
      final JsonNode echo = service.call(DIAGNOSTICS, "testEcho", "hi").body;
      assertTrue(echo.get("success").asBoolean());
      assertEquals("Hello from TS!", echo.get("msg").asText());
      // In this setup the database and component-manager checks report failure and the
      // management-server check succeeds. list answers 500 and garbageCollect answers 200.
      assertFalse(service.call(DIAGNOSTICS, "testDatabaseConnectivity").body.get("success").asBoolean());
      assertFalse(service.call(DIAGNOSTICS, "testComponentManagerConnectivity").body.get("success").asBoolean());
      final JsonNode vc = service.call(DIAGNOSTICS, "testVirtualCenterConnectivity").body;
      assertTrue(vc.get("success").asBoolean());
      // The message must name the connected server's http URL.
      assertTrue(vc.get("msg").asText().startsWith("connected to vc @ http://"), vc.toString());
      assertEquals(500, service.call(DIAGNOSTICS, "list").status);
      assertEquals(200, service.call(DIAGNOSTICS, "garbageCollect").status);
   }

   @Test
   void operationCountersAreKeptUntilCleared() throws Exception {
      final String session = createSession("op-1", TEXT);
      assertEquals("DONE", service.awaitEnd(session, "a.txt").get("status").asText());
      final JsonNode diagnostics = service.call(DIAGNOSTICS, "get", "op-1").body;
      assertEquals("transferService.createSession", diagnostics.get("apiName").asText());
      // Counter values come back as JSON text, so they are compared as strings.
      assertEquals("1", diagnostics.get("componentCounters").get("ts.transfersessions.total").asText());
      // recorded by the item's own run, on another thread than the call
      assertTrue(diagnostics.get("componentCounters").has("ts.transferitems.queuetime"), diagnostics.toString());
      // getDiagnosticsValues returns its data as a JSON string inside the body, so it is parsed a
      // second time. Other tests share the service, so the TS total is only required to be at
      // least 1.
      final JsonNode values = ServiceFixture.JSON.readTree(service.call(DIAGNOSTICS, "getDiagnosticsValues").body.asText());
      assertTrue(values.get("TS").get("ts.transfersessions.total").asInt() >= 1, values.toString());

      // clear removes only op-1, and get on it then answers 404. op-2 is used next to show that
      // clearAll removes every id.
      assertEquals(200, service.call(DIAGNOSTICS, "clear", "op-1").status);
      assertEquals(404, service.call(DIAGNOSTICS, "get", "op-1").status);
      createSession("op-2", TEXT);
      assertEquals(200, service.call(DIAGNOSTICS, "get", "op-2").status);
      assertEquals(200, service.call(DIAGNOSTICS, "clearAll").status);
      assertEquals(404, service.call(DIAGNOSTICS, "get", "op-2").status);
   }

   @Test
   void copiedItemEndsItsRunInTheCounters() throws Exception {
      final String source = Files.writeString(service.dir.resolve("c.txt"), "copied").toUri().toString();
      final String session = createSession("op-copy", ServiceFixture.item("c.txt", ServiceFixture.endpoint(source),
            ServiceFixture.endpoint(service.dir.resolve("c-copy.txt").toUri().toString())));
      assertEquals("DONE", service.awaitEnd(session, "c.txt").get("status").asText());
      JsonNode counters = service.call(DIAGNOSTICS, "get", "op-copy").body.get("componentCounters");
      // the run ends just after the item is seen DONE
      for (int wait = 0; wait < 50 && !"0".equals(counters.path("ts.transferitems.running").asText()); wait++) {
         Thread.sleep(100);
         counters = service.call(DIAGNOSTICS, "get", "op-copy").body.get("componentCounters");
      }
      assertEquals("0", counters.path("ts.transferitems.running").asText(), counters.toString());
      assertEquals("1", counters.path("ts.transferitems.success.total").asText(), counters.toString());
   }

   /** Creates a session with the item, in a call under the operation id. */
   private static String createSession(final String opId, final Object item) throws Exception {
      // The body is the JSON argument array: the operation id as the first argument, then an array
      // holding the one item.
      final Object[] args = {opId, new Object[] {item}};
      final HttpRequest request = HttpRequest.newBuilder(URI.create(service.base + "api/transferService/createSession"))
            .header("X-Operation-Id", opId)
            .POST(HttpRequest.BodyPublishers.ofString(ServiceFixture.JSON.writeValueAsString(args))).build();
      // The answer body is the session id as a JSON string, which asText unwraps.
      return ServiceFixture.JSON.readTree(ServiceFixture.HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body()).asText();
   }
}
