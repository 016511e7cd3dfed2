/*
 * Checks the total bandwidth limit on a download. A local JDK HttpServer on an ephemeral port
 * serves 4 MiB of zeros, and the service runs with an 8 Mbit/s total limit. One session pulls the
 * file into the service directory, and the test asserts that this took at least 3 s and that every
 * byte arrived. The remote server is stopped in finally, so it is released even when an assertion
 * fails.
 */
package com.vmware.transfer.impl;

import static com.vmware.transfer.ServiceFixture.endpoint;
import static com.vmware.transfer.ServiceFixture.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.vmware.transfer.ServiceFixture;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ThrottleTest {

   @Test
   void downloadIsHeldToTheBandwidthLimit() throws Exception {
      // 4 << 20 is 4,194,304 bytes; only the size matters, not the content.
      final byte[] data = new byte[4 << 20];
      final HttpServer remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      remote.createContext("/big.bin", exchange -> {
         // A positive length sends a fixed-length body, so the download ends after exactly
         // data.length bytes.
         exchange.sendResponseHeaders(200, data.length);
         exchange.getResponseBody().write(data);
         exchange.close();
      });
      remote.start();
      try (ServiceFixture service = new ServiceFixture(Map.of("transfer.throttling.bandwidth.total.mbitsec", "8")).start()) {
         final Path target = service.dir.resolve("big.bin");
         // The clock starts before the session is created, so setup time can only add to the
         // measured time.
         final long start = System.nanoTime();
         final String session = service.createSession("throttle", item("big.bin",
               endpoint("http://127.0.0.1:" + remote.getAddress().getPort() + "/big.bin"),
               endpoint(target.toUri().toString())));
         assertEquals("DONE", service.awaitEnd(session, "big.bin").get("status").asText());
         final long millis = (System.nanoTime() - start) / 1_000_000;
         // 4 MiB at 8 Mbit/s (1,000,000 bytes a second) take about 4.2 s, less the one second's
         // worth of bytes that the limiter lets through at once after being idle
         assertTrue(millis >= 3000, millis + " ms");
         assertEquals(data.length, Files.size(target));
      } finally {
         remote.stop(0);
      }
   }
}
