/*
 * Moves datastore files through the service's HTTP paths. The shared fixture turns NFC off and
 * marks the only host disconnected, so a transfer can finish only without NFC. The first test
 * uploads seeded random bytes to an httpnfc path and finds them under the fixture directory's ds2
 * folder. It then opens a ds-to-http session and fetches the same bytes itself with a GET on the
 * session's data URI. The second test uploads with useHttpPost set and checks the content arrived.
 */
package com.vmware.transfer.impl;

import static com.vmware.transfer.ServiceFixture.HTTP;
import static com.vmware.transfer.ServiceFixture.endpoint;
import static com.vmware.transfer.ServiceFixture.item;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.transfer.ServiceFixture;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Datastore files over the URLs of the management server's service tickets, with NFC turned off. */
class VcDatastoreEndpointTest {

   // the only host is disconnected: no NFC transfer could move the bytes
   @RegisterExtension
   static final ServiceFixture service = new ServiceFixture(Map.of("transfersvc.useNfc", "false",
            "mgmtsim.host.127.0.0.1.connectionState", "disconnected"));

   @Test
   void httpnfcUploadAndDatastoreDownloadMoveTheBytes() throws Exception {
      final byte[] data = new byte[150_000];
      // The fixed seed 3 gives the same 150,000 bytes on every run, so a failure can be
      // reproduced.
      new Random(3).nextBytes(data);
      final Path source = Files.write(service.dir.resolve("h.bin"), data);
      final String up = service.createSession("up",
            item("h.bin", endpoint(source.toUri().toString()), endpoint("httpnfc:///vmfs/volumes/ds2/h/h.bin")));
      assertEquals("DONE", service.awaitEnd(up, "h.bin").get("status").asText());
      // Datastore ds2 is backed by the ds2 folder of the fixture directory, so the upload can be
      // read back as a plain file.
      assertArrayEquals(data, Files.readAllBytes(service.dir.resolve("ds2/h/h.bin")));

      final String down = service.createSession("down",
            item("h.bin", endpoint("ds:///vmfs/volumes/ds2/h/h.bin"), endpoint("http:/")));
      // The one-minute timeout bounds the GET, so a stalled transfer fails the test instead of
      // hanging it.
      final HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(service.dataUri(down, "h.bin")).timeout(Duration.ofMinutes(1)).build(),
            HttpResponse.BodyHandlers.ofByteArray());
      assertEquals(200, response.statusCode());
      assertArrayEquals(data, response.body());
   }

   @Test
   void httpnfcUploadWithPostIsDone() throws Exception {
      final Path source = Files.writeString(service.dir.resolve("p.bin"), "posted");
      final String session = service.createSession("post", item("p.bin", endpoint(source.toUri().toString()),
            Map.of("uri", "httpnfc:///vmfs/volumes/ds2/hp/p.bin", "useHttpPost", true)));
      assertEquals("DONE", service.awaitEnd(session, "p.bin").get("status").asText());
      assertEquals("posted", Files.readString(service.dir.resolve("ds2/hp/p.bin")));
   }
}
