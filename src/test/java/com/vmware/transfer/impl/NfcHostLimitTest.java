/*
 * Limits transfers per host to 1, and has one HTTP upload to a datastore hold the only slot while
 * two more transfers arrive. A file-to-datastore item must then wait for a retry, and a second
 * HTTP upload must be refused with 503. The held upload's body sends its first 50,000 bytes and
 * then blocks on a latch. After the latch opens, the held upload and the waiting item must both
 * end DONE, with the waiting item's bytes on the datastore.
 */
package com.vmware.transfer.impl;

import static com.vmware.transfer.ServiceFixture.HTTP;
import static com.vmware.transfer.ServiceFixture.endpoint;
import static com.vmware.transfer.ServiceFixture.item;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.transfer.ServiceFixture;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.SequenceInputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** One transfer at a time on the stand-in's only host. */
class NfcHostLimitTest {

   private static final String DS = "ds:///vmfs/volumes/ds1/limit/";
   private static final byte[] DATA = new byte[100_000];
   @RegisterExtension
   static final ServiceFixture service = new ServiceFixture(Map.of("transfer.nfcClient.max.concurrent.transfers.per.host", "1"));

   @BeforeAll
   static void start() throws Exception {
      new Random(4).nextBytes(DATA);
   }

   @Test
   void aTransferFindingTheHostBusyIsRetriedOrRefused() throws Exception {
      final Path source = Files.write(service.dir.resolve("b.bin"), DATA);
      final String session = service.createSession("limit",
            item("a.bin", endpoint("http:/"), endpoint(DS + "a.bin")),
            item("c.bin", endpoint("http:/"), endpoint(DS + "c.bin")));
      // the upload of a.bin holds the host until the latch opens
      final CountDownLatch release = new CountDownLatch(1);
      // The first 50,000 bytes pass freely; the inner stream blocks in each read until the latch
      // opens, then gives the other 50,000 bytes.
      final InputStream held = new SequenceInputStream(new ByteArrayInputStream(DATA, 0, 50_000),
            new InputStream() {
               final InputStream rest = new ByteArrayInputStream(DATA, 50_000, DATA.length - 50_000);

               @Override
               public int read() throws IOException {
                  try {
                     release.await();
                  } catch (InterruptedException e) {
                     // read() may only throw IOException, so an interrupt while blocked is
                     // reported as InterruptedIOException.
                     throw new InterruptedIOException();
                  }
                  return rest.read();
               }
            });
      final CompletableFuture<HttpResponse<String>> upload = HTTP.sendAsync(
            HttpRequest.newBuilder(service.dataUri(session, "a.bin")).PUT(HttpRequest.BodyPublishers.ofInputStream(() -> held)).build(),
            HttpResponse.BodyHandlers.ofString());
      // Once some bytes have reached the target, the upload is known to hold the host slot before
      // the other transfers start.
      service.awaitItem(session, "a.bin", 10, s -> s.get("targets").get(0).get("bytesTransferred").asLong() > 0);

      // b.bin finds the host busy and waits for its retry; the upload of c.bin is refused
      final String other = service.createSession("other", item("b.bin", endpoint(source.toUri().toString()), endpoint(DS + "b.bin")));
      assertEquals(503, HTTP.send(HttpRequest.newBuilder(service.dataUri(session, "c.bin"))
            .PUT(HttpRequest.BodyPublishers.ofByteArray(DATA)).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
      // The one-second pause gives b.bin time to find the host busy; it must then be WAITING, not
      // ERROR.
      Thread.sleep(1000);
      assertEquals("WAITING", service.itemState(other, "b.bin").get("status").asText());

      // Opening the latch lets the upload finish and free the host, so b.bin's retry can take the
      // slot.
      release.countDown();
      assertEquals(200, upload.get(1, TimeUnit.MINUTES).statusCode());
      assertEquals("DONE", service.awaitEnd(session, "a.bin").get("status").asText());
      assertEquals("DONE", service.awaitEnd(other, "b.bin").get("status").asText());
      assertArrayEquals(DATA, Files.readAllBytes(service.dir.resolve("ds1/limit/b.bin")));
   }
}
