/*
 * Tests the service's http:/ endpoint, where clients PUT, POST or GET an item's bytes at
 * service.dataUri(session, item). Each test creates a session through the shared ServiceFixture
 * extension and sends HTTP requests at that URI. It then checks both the HTTP status and the end
 * state the service reports for the item. Every test uses the same 300,000-byte DATA, filled once
 * before any test runs, and the put and get helpers send it or read it back. The timeout test
 * changes a service-wide setting and restores it in finally, so later tests see the usual value.
 */
package com.vmware.transfer.impl;

import static com.vmware.transfer.ServiceFixture.HTTP;
import static com.vmware.transfer.ServiceFixture.endpoint;
import static com.vmware.transfer.ServiceFixture.item;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.transfer.ServiceFixture;

import java.io.ByteArrayInputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class HttpServerEndpointTest {

   @RegisterExtension
   static final ServiceFixture service = new ServiceFixture(Map.of());
   /**
    * Payload shared by every test; comparisons with it are byte-exact, so it must not change after
    * start fills it.
    */
   private static final byte[] DATA = new byte[300_000];

   @BeforeAll
   static void start() throws Exception {
      // A fixed seed gives the same bytes on every run, so a failure can be reproduced.
      new Random(1).nextBytes(DATA);
   }

   @Test
   void uploadWithPutAndPostIsWrittenToTheTarget() throws Exception {
      // Each method writes into its own directory named after the method, so the second upload
      // never lands on the first one's file.
      for (final String method : List.of("PUT", "POST")) {
         final Path target = Files.createDirectories(service.dir.resolve(method)).resolve("out.bin");
         final String session = service.createSession(method,
               item("out.bin", endpoint("http:/"), endpoint(target.toUri().toString())));
         final HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(service.dataUri(session, "out.bin"))
               .method(method, HttpRequest.BodyPublishers.ofByteArray(DATA)).build(),
               HttpResponse.BodyHandlers.ofString());
         assertEquals(200, response.statusCode());
         // The end state is awaited before the file is read, so the comparison sees the finished
         // target and not a partial write.
         assertEquals("DONE", service.awaitEnd(session, "out.bin").get("status").asText());
         assertArrayEquals(DATA, Files.readAllBytes(target));
      }
   }

   @Test
   void fileIsServedToGetAlsoByATargetAddedLater() throws Exception {
      final Path source = Files.write(service.dir.resolve("in.bin"), DATA);
      // Both items read the same file, but late.bin starts with only a sink target and gets an
      // HTTP target later through addItemTargets.
      final String session = service.createSession("get",
            item("in.bin", endpoint(source.toUri().toString()), endpoint("http:/")),
            item("late.bin", endpoint(source.toUri().toString()), endpoint("sink:/")));
      // The GET itself drives the in.bin transfer, and only after the body arrives is the item
      // expected to be DONE.
      assertArrayEquals(DATA, get(session, "in.bin"));
      assertEquals("DONE", service.awaitEnd(session, "in.bin").get("status").asText());

      // An http:/ target added to an existing item makes its data URI answer GET just like a
      // target given at creation.
      service.call("transferService", "addItemTargets", session, "late.bin", List.of(endpoint("http:/")));
      assertArrayEquals(DATA, get(session, "late.bin"));
   }

   @Test
   void finishedTargetIsServedAgain() throws Exception {
      final Path source = Files.write(service.dir.resolve("again.bin"), DATA);
      final String session = service.createSession("again",
            item("again.bin", endpoint(source.toUri().toString()), endpoint("http:/")));
      assertArrayEquals(DATA, get(session, "again.bin"));
      assertEquals("DONE", service.awaitEnd(session, "again.bin").get("status").asText());
      // A second GET after DONE must still return all the bytes, so an ended http:/ target stays
      // readable.
      assertArrayEquals(DATA, get(session, "again.bin"));
   }

   @Test
   void requestsThatTimeOutWhileWaitingLeaveTheQueue() throws Exception {
      // Service setting lowered to 1 for this test and set back to 300 in finally.
      final String timeout = "transfer.http.request.timeout.seconds";
      // Every item has http:/ on both sides, so it completes only when one client uploads and
      // another downloads through the same data URI.
      final String session = service.createSession("timeout",
            item("get.bin", endpoint("http:/"), endpoint("http:/")),
            item("put.bin", endpoint("http:/"), endpoint("http:/")),
            item("slow.bin", endpoint("http:/"), endpoint("http:/")));
      try {
         assertEquals(200, service.call("tsConfigService", "set", timeout, "1").status);
         // a download with no upload, and an upload with no download
         assertEquals(503, HTTP.send(HttpRequest.newBuilder(service.dataUri(session, "get.bin")).build(),
               HttpResponse.BodyHandlers.discarding()).statusCode());
         // The lone PUT waits out the 1-second timeout and gets 503, and its source is left
         // WAITING rather than failed, so a later pair of requests can still complete it.
         assertEquals(503, put(session, "put.bin").join().statusCode());
         assertEquals("WAITING", service.itemState(session, "put.bin").get("source").get("status").asText());
         // an upload and a download that both waited, then take longer than the timeout to transfer
         final CompletableFuture<HttpResponse<Void>> slow = HTTP.sendAsync(HttpRequest.newBuilder(service.dataUri(session, "slow.bin"))
               .PUT(HttpRequest.BodyPublishers.ofInputStream(() -> new ByteArrayInputStream(DATA) {
                  @Override
                  public synchronized int read(final byte[] buffer, final int offset, final int length) {
                     try {
                        Thread.sleep(100);
                     } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                     }
                     return super.read(buffer, offset, Math.min(length, 16_384));
                  }
               })).build(), HttpResponse.BodyHandlers.discarding());
         // The pause lets the slow upload start waiting before the GET arrives; both then succeed,
         // so a transfer that paired in time is not cut off by the timeout while it runs.
         Thread.sleep(300);
         assertArrayEquals(DATA, HTTP.sendAsync(HttpRequest.newBuilder(service.dataUri(session, "slow.bin")).build(),
               HttpResponse.BodyHandlers.ofByteArray()).get(30, TimeUnit.SECONDS).body());
         assertEquals(200, slow.get(30, TimeUnit.SECONDS).statusCode());
      } finally {
         // Runs even when an assertion fails, so the 1-second timeout never leaks into later
         // tests.
         service.call("tsConfigService", "set", timeout, "300");
      }
      // Both items that timed out accept a fresh pair: the PUT starts asynchronously and the
      // blocking GET pairs with it, showing the timed-out requests left no stale queue entry.
      for (final String item : List.of("get.bin", "put.bin")) {
         final CompletableFuture<HttpResponse<Void>> upload = put(session, item);
         assertArrayEquals(DATA, get(session, item));
         assertEquals(200, upload.join().statusCode());
      }
   }

   @Test
   void uploadWhoseTargetFailsIsNotAnsweredOk() throws Exception {
      final String session = service.createSession("nowhere",
            item("out.bin", endpoint("http:/"), endpoint(service.dir.resolve("none/out.bin").toUri().toString())));
      // The upload is answered 500 rather than 200 because the target write failed, and the item
      // ends in ERROR.
      assertEquals(500, put(session, "out.bin").join().statusCode());
      assertEquals("ERROR", service.awaitEnd(session, "out.bin").get("status").asText());
   }

   /**
    * Starts a PUT of DATA without blocking, so the caller can send the matching GET while the
    * upload is open and join the future afterwards for its status.
    */
   private static CompletableFuture<HttpResponse<Void>> put(final String session, final String item) {
      return HTTP.sendAsync(HttpRequest.newBuilder(service.dataUri(session, item))
            .PUT(HttpRequest.BodyPublishers.ofByteArray(DATA)).build(), HttpResponse.BodyHandlers.discarding());
   }

   /**
    * Blocking GET with a one-minute limit; it asserts 200 and returns the body for comparison with
    * DATA.
    */
   private static byte[] get(final String session, final String item) throws Exception {
      final HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(service.dataUri(session, item)).timeout(Duration.ofMinutes(1)).build(),
            HttpResponse.BodyHandlers.ofByteArray());
      assertEquals(200, response.statusCode());
      return response.body();
   }
}
