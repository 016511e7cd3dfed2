/*
 * Exercises the transferService session calls through the fixture's call helper, which returns an
 * HTTP status and a JSON body. The tests check that a token maps to one session until that session
 * is released, and that a failed create frees its token. They also check that items sharing a
 * target URI run one after another. Calls on unknown items or sessions must fail with 404 or 500.
 */
package com.vmware.transfer.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.transfer.ServiceFixture;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class SessionApiTest {

   @RegisterExtension
   static final ServiceFixture service = new ServiceFixture(Map.of());

   @Test
   void sessionIsCreatedOncePerTokenRenewedAndReleased() throws Exception {
      final String session = service.createSession("token-1");
      // Ids are "urn:transfer:" followed by 36 hex or dash characters, the length of a UUID.
      assertTrue(session.matches("urn:transfer:[0-9a-f-]{36}"), session);
      // A second create with the same token returns the existing session rather than a new one.
      assertEquals(session, service.createSession("token-1"));
      assertEquals(0, service.call("transferService", "getItemStates", session).body.size());
      assertTrue(service.call("transferService", "renewSession", session).body.asBoolean());

      assertEquals(200, service.call("transferService", "releaseSession", session).status);
      // After release, renewSession answers false instead of failing, while getItemStates gets 404
      // with error NotFound.
      assertEquals(false, service.call("transferService", "renewSession", session).body.asBoolean());
      final ServiceFixture.Reply reply = service.call("transferService", "getItemStates", session);
      assertEquals(404, reply.status);
      assertEquals("NotFound", reply.body.get("error").asText());
      // the token is free again once its session is released
      assertTrue(!session.equals(service.createSession("token-1")));
   }

   @Test
   void failedCreateFreesItsToken() throws Exception {
      final Map<String, String> text = Map.of("uri", "text:/", "content", "x");
      // The nosuch:/ target makes the create fail with 500; the retry below with the same token
      // must then succeed.
      assertEquals(500, service.call("transferService", "createSession", "token-3",
            new Object[] {ServiceFixture.item("a", text, ServiceFixture.endpoint("nosuch:/x"))}).status);
      final String session = service.createSession("token-3", ServiceFixture.item("a", text, ServiceFixture.endpoint("sink:/a")));
      assertEquals("DONE", service.awaitEnd(session, "a").get("status").asText());
   }

   @Test
   void targetsAddedToAnItemHoldBackLaterItemsOfTheirUri() throws Exception {
      final Path x = service.dir.resolve("x.txt");
      final Path y = service.dir.resolve("y.txt");
      final Map<String, Object> upload = ServiceFixture.endpoint("http:/");
      // Item a starts with only its upload source; x arrives through addItemTargets, and y through
      // addItems with the same name and source.
      final String session = service.createSession("token-4", ServiceFixture.item("a", upload));
      service.call("transferService", "addItemTargets", session, "a", List.of(ServiceFixture.endpoint(x.toUri().toString())));
      service.call("transferService", "addItems", session, List.of(ServiceFixture.item("a", upload, ServiceFixture.endpoint(y.toUri().toString()))));
      // b and c write the same x and y URIs that a already targets.
      service.call("transferService", "addItems", session, List.of(
            ServiceFixture.item("b", Map.of("uri", "text:/", "content", "from b"), ServiceFixture.endpoint(x.toUri().toString())),
            ServiceFixture.item("c", Map.of("uri", "text:/", "content", "from c"), ServiceFixture.endpoint(y.toUri().toString()))));
      // b and c write only after a, which waits for its upload
      assertEquals("WAITING", service.awaitItem(session, "c", 2, s -> s.path("status").asText().equals("DONE"))
            .get("status").asText());
      assertEquals("WAITING", service.itemState(session, "b").get("status").asText());
      // Uploading "from a" lets a finish, after which b and c run; the files end up holding b's
      // and c's text, so those writes came after a's.
      ServiceFixture.HTTP.send(HttpRequest.newBuilder(service.dataUri(session, "a"))
            .PUT(HttpRequest.BodyPublishers.ofString("from a")).build(), HttpResponse.BodyHandlers.discarding());
      assertEquals("DONE", service.awaitEnd(session, "a").get("status").asText());
      assertEquals("DONE", service.awaitEnd(session, "b").get("status").asText());
      assertEquals("DONE", service.awaitEnd(session, "c").get("status").asText());
      assertEquals("from b", Files.readString(x));
      assertEquals("from c", Files.readString(y));
   }

   @Test
   void itemCallsOnUnknownItemsFail() throws Exception {
      final String session = service.createSession("token-2",
            ServiceFixture.item("a.txt", Map.of("uri", "text:/", "content", "abc"), ServiceFixture.endpoint("sink:/")));
      // An unknown item gives 404 with a message naming it, while addItemTargets on it gives 500;
      // an unknown session id gives 404.
      final ServiceFixture.Reply missing = service.call("transferService", "getItemState", session, "b.txt");
      assertEquals(404, missing.status);
      assertTrue(missing.body.get("messages").get(0).asText().contains("b.txt"));
      assertEquals(500, service.call("transferService", "addItemTargets", session, "b.txt",
            List.of(ServiceFixture.endpoint("sink:/"))).status);
      assertEquals(404, service.call("transferService", "getItemState", "urn:transfer:none", "a.txt").status);
   }
}
