package com.vmware.transfer.impl;

import static com.vmware.transfer.ServiceFixture.HTTP;
import static com.vmware.transfer.ServiceFixture.endpoint;
import static com.vmware.transfer.ServiceFixture.item;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.transfer.ServiceFixture;
import com.vmware.transfer.streamVmdk.StreamVmdkWriter;

import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Transfers to, from and between datastores of the management-server stand-in. */
class NfcEndpointTest {

   private static final String DS1 = "ds:///vmfs/volumes/ds1/";
   private static final String DS2 = "ds:///vmfs/volumes/ds2/";
   /**
    * 200,000 bytes filled once from seed 2 before any test runs.
    */
   private static final byte[] DATA = new byte[200_000];
   @RegisterExtension
   static final ServiceFixture service = new ServiceFixture(Map.of("mgmtsim.hosts", "127.0.0.1,127.0.0.2",
            "mgmtsim.host.127.0.0.1.datastores", "ds1", "mgmtsim.host.127.0.0.1.version", "5.5.0",
            "mgmtsim.host.127.0.0.2.datastores", "ds2"));

   /** Host .1 mounts ds1 and runs a version that copies only within one host; host .2 mounts ds2. */
   @BeforeAll
   static void start() throws Exception {
      new Random(2).nextBytes(DATA);
   }

   @Test
   void fileIsUploadedToADatastoreAndServedBack() throws Exception {
      final Path source = Files.write(service.dir.resolve("a.bin"), DATA);
      final String up = service.createSession("up",
            item("a.bin", endpoint(source.toUri().toString()), endpoint(DS1 + "dir/a.bin?serverId=mgmtsim-server-1")));
      final JsonNode state = service.awaitEnd(up, "a.bin");
      assertEquals("DONE", state.get("status").asText());
      // storageUsed equals the full 200,000 bytes for this fully written file.
      assertEquals(DATA.length, state.get("targets").get(0).get("storageUsed").asLong());
      assertArrayEquals(DATA, Files.readAllBytes(service.dir.resolve("ds1/dir/a.bin")));

      // The uploaded datastore file is now the source and http:/ the target, so a GET on the data
      // URI streams it back.
      final String down = service.createSession("down", item("a.bin", endpoint(DS1 + "dir/a.bin"), endpoint("http:/")));
      final HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(service.dataUri(down, "a.bin")).build(),
            HttpResponse.BodyHandlers.ofByteArray());
      assertEquals(200, response.statusCode());
      assertArrayEquals(DATA, response.body());
   }

   @Test
   void missingFileOrDatastoreEndsInError() throws Exception {
      final Path source = Files.write(service.dir.resolve("m.bin"), DATA);
      final String session = service.createSession("missing",
            item("nofile", endpoint(DS1 + "no/such.bin"), endpoint("sink:/")),
            item("nods", endpoint(source.toUri().toString()), endpoint("ds:///vmfs/volumes/ds9/m.bin")));
      // the state is read piece by piece, so a poll may catch the source before its error: wait
      // for the end state
      for (final String item : new String[] {"nofile", "nods"}) {
         // awaitItem is given 30 as its limit and a predicate that holds only at ERROR, so a poll
         // that catches the source mid-way does not fail the test.
         assertEquals("ERROR", service.awaitItem(session, item, 30,
               state -> state.path("status").asText().equals("ERROR")).get("status").asText());
      }
   }

   @Test
   void datastoreFileIsCopiedAndMovedByTheCopyTask() throws Exception {
      // The source is written straight into the ds2 folder, so the datastore file exists without
      // an upload.
      Files.createDirectories(service.dir.resolve("ds2/c"));
      final Path source = Files.write(service.dir.resolve("ds2/c/c.bin"), DATA);
      // a thin source to an auto-detected target format is a raw copy
      final String session = service.createSession("copy", Map.of("name", "copy", "source", endpoint(DS2 + "c/c.bin"),
            "targets", new Object[] {endpoint(DS1 + "c/copy.bin")}, "sourceDiskFormat", "THIN"));
      final JsonNode state = service.awaitEnd(session, "copy");
      assertEquals("DONE", state.get("status").asText());
      // bytesTransferred and storageUsed both equal 200,000, so every byte was copied once with no
      // conversion.
      assertEquals(DATA.length, state.get("targets").get(0).get("bytesTransferred").asLong());
      assertEquals(DATA.length, state.get("targets").get(0).get("storageUsed").asLong());
      assertArrayEquals(DATA, Files.readAllBytes(service.dir.resolve("ds1/c/copy.bin")));

      // The move reuses c.bin as its source; with deleteSource set, the source file must be gone
      // afterwards.
      final String move = service.createSession("move", Map.of("name", "move", "source", endpoint(DS2 + "c/c.bin"),
            "targets", new Object[] {endpoint(DS1 + "c/moved.bin")}, "deleteSource", true));
      assertEquals("DONE", service.awaitEnd(move, "move").get("status").asText());
      assertArrayEquals(DATA, Files.readAllBytes(service.dir.resolve("ds1/c/moved.bin")));
      assertFalse(Files.exists(source));
   }

   @Test
   void aCopyNoHostPairCanMakeIsStreamed() throws Exception {
      Files.createDirectories(service.dir.resolve("ds1/f"));
      Files.write(service.dir.resolve("ds1/f/f.bin"), DATA);
      // ds1 and ds2 are on different hosts, so the host copy from ds1 to ds2 fails and the item is
      // streamed instead.
      final Object[] args = {"fallback", new Object[] {item("f", endpoint(DS1 + "f/f.bin"), endpoint(DS2 + "f/f.bin"))}};
      // The session is created with a raw POST rather than createSession so the request can carry
      // an X-Operation-Id header; the body it returns is a JSON string holding the session id.
      final String session = ServiceFixture.JSON.readTree(HTTP.send(HttpRequest.newBuilder(
            URI.create(service.base + "api/transferService/createSession")).header("X-Operation-Id", "op-fallback")
            .POST(HttpRequest.BodyPublishers.ofString(ServiceFixture.JSON.writeValueAsString(args))).build(),
            HttpResponse.BodyHandlers.ofString()).body()).asText();
      assertEquals("DONE", service.awaitEnd(session, "f").get("status").asText());
      assertArrayEquals(DATA, Files.readAllBytes(service.dir.resolve("ds2/f/f.bin")));
      // the run whose copy failed and the streaming run after it have both ended
      JsonNode counters = service.call("tsDiagnosticService", "get", "op-fallback").body.get("componentCounters");
      // Polls up to 50 times at 100 ms, about 5 s in all, until ts.transferitems.running for
      // op-fallback reads "0"; the assertion after the loop prints every counter if it never does.
      for (int wait = 0; wait < 50 && !"0".equals(counters.path("ts.transferitems.running").asText()); wait++) {
         Thread.sleep(100);
         counters = service.call("tsDiagnosticService", "get", "op-fallback").body.get("componentCounters");
      }
      assertEquals("0", counters.path("ts.transferitems.running").asText(), counters.toString());
   }

   @Test
   void aDiskWhoseSizeTheBrowserCannotFindIsAnError() throws Exception {
      final Path source = service.dir.resolve("d.vmdk");
      try (OutputStream out = Files.newOutputStream(source)) {
         // A small stream-optimized VMDK with one 65,536-byte data grain, written to a local file
         // as the disk source.
         final StreamVmdkWriter writer = new StreamVmdkWriter(out, 128);
         writer.writeHeader(1, Map.of("ddb.adapterType", "lsilogic"));
         writer.writeDataGrain(0, new byte[65536]);
         writer.writeTrailer();
         writer.close();
      }
      // the browser's disk query finds only files named *.vmdk
      final String session = service.createSession("disk", Map.of("name", "d", "type", "DISK", "targetDiskFormat", "THIN",
            "source", endpoint(source.toUri().toString()), "targets", new Object[] {endpoint(DS2 + "d/d.img")}));
      final JsonNode state = service.awaitEnd(session, "d");
      assertEquals("ERROR", state.get("status").asText());
      // The error is reported on the target rather than the source, and its message names the
      // target file d.img.
      assertTrue(state.get("targets").get(0).get("error").get("message").asText().startsWith("Cannot find file d.img"));
   }
}
