package com.vmware.transfer.impl;

import static com.vmware.transfer.ServiceFixture.endpoint;
import static com.vmware.transfer.ServiceFixture.item;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.transfer.ServiceFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Files in and out of a guest of the stand-in's virtual machine "vm-7" (a folder under dir/vms). */
class GuestOpsEndpointTest {

   @RegisterExtension
   static final ServiceFixture service = new ServiceFixture(Map.of());

   @BeforeAll
   static void start() throws Exception {
      Files.createDirectories(service.dir.resolve("vms/vm-7"));
   }

   @Test
   void fileGoesIntoTheGuestAndComesBack() throws Exception {
      final Path source = Files.writeString(service.dir.resolve("g.txt"), "guest file");
      final Path back = service.dir.resolve("back.txt");
      final String up = service.createSession("up", item("g", endpoint(source.toUri().toString()), guest("guest")));
      assertEquals("DONE", service.awaitEnd(up, "g").get("status").asText());
      assertEquals("guest file", Files.readString(service.dir.resolve("vms/vm-7/tmp/g.txt")));

      final String down = service.createSession("down", item("g", guest("guest"), endpoint(back.toUri().toString())));
      assertEquals("DONE", service.awaitEnd(down, "g").get("status").asText());
      assertEquals("guest file", Files.readString(back));
   }

   @Test
   void wrongGuestPasswordIsAnError() throws Exception {
      final String session = service.createSession("bad", item("g", guest("wrong"), endpoint("sink:/")));
      final JsonNode state = service.awaitEnd(session, "g");
      assertEquals("ERROR", state.get("status").asText());
      assertEquals("PROTOCOL", state.get("source").get("error").get("kind").asText());
   }

   private static Map<String, Object> guest(final String password) {
      return Map.of("uri", "guest-ops:vm-7:/tmp/g.txt", "userName", "guest", "password", password);
   }
}
