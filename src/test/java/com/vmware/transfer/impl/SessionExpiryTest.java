/*
 * Checks that a session whose item has finished is swept once its idle timeout passes. The service
 * starts with a one-second session timeout and copies a local file through one session. The test
 * then polls until its client token no longer yields that session, and expects getItemStates on
 * the old id to answer 404.
 */
package com.vmware.transfer.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.transfer.ServiceFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SessionExpiryTest {

   @Test
   void sessionWithACopiedItemExpires() throws Exception {
      try (ServiceFixture service = new ServiceFixture(Map.of("transfersvc.sessionTimeoutSeconds", "1")).start()) {
         final Path source = Files.writeString(service.dir.resolve("in.txt"), "copied");
         final Path target = service.dir.resolve("out.txt");
         final String session = service.createSession("token",
               ServiceFixture.item("in.txt", ServiceFixture.endpoint(source.toUri().toString()),
                     ServiceFixture.endpoint(target.toUri().toString())));
         assertEquals("DONE", service.awaitEnd(session, "in.txt").get("status").asText());
         assertEquals("copied", Files.readString(target));

         // The sweep runs once a minute. Any call on the session would renew it, so the session is
         // watched through its client token, which names it until it is released.
         final long end = System.currentTimeMillis() + 130_000;
         // Polls once a second for up to 130 s, which leaves room for two one-minute sweeps. If
         // time runs out, the loop simply ends and the 404 check below fails.
         while (session.equals(service.createSession("token")) && System.currentTimeMillis() < end) {
            Thread.sleep(1000);
         }
         final int status = service.call("transferService", "getItemStates", session).status;
         assertEquals(404, status);
      }
   }
}
