/*
 * Checks transfers that involve no HTTP endpoint: a file URI copied to another file URI, and a
 * text:/ source whose bytes come from the endpoint map's content entry, written into a sink:/
 * target. Each test creates a session through the fixture, waits for the item's end state and
 * checks its status and result.
 */
package com.vmware.transfer.impl;

import static com.vmware.transfer.ServiceFixture.endpoint;
import static com.vmware.transfer.ServiceFixture.item;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.transfer.ServiceFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class LocalEndpointsTest {

   @RegisterExtension
   static final ServiceFixture service = new ServiceFixture(Map.of());

   @Test
   void fileIsCopiedToFile() throws Exception {
      final Path source = Files.writeString(service.dir.resolve("a.txt"), "file content");
      final Path target = Files.createDirectories(service.dir.resolve("copy")).resolve("a.txt");
      final String session = service.createSession("copy",
            item("a.txt", endpoint(source.toUri().toString()), endpoint(target.toUri().toString())));
      assertEquals("DONE", service.awaitEnd(session, "a.txt").get("status").asText());
      assertEquals("file content", Files.readString(target));
   }

   @Test
   void textGoesIntoASink() throws Exception {
      final String session = service.createSession("text",
            item("t.txt", Map.of("uri", "text:/", "content", "some text"), endpoint("sink:/")));
      final JsonNode state = service.awaitEnd(session, "t.txt");
      assertEquals("DONE", state.get("status").asText());
      // "some text" is 9 bytes, so the sink target reports exactly 9 bytes transferred.
      assertEquals(9, state.get("targets").get(0).get("bytesTransferred").asLong());
   }
}
