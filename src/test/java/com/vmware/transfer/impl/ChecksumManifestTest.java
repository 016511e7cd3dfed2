package com.vmware.transfer.impl;

import static com.vmware.transfer.ServiceFixture.endpoint;
import static com.vmware.transfer.ServiceFixture.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.transfer.ServiceFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class ChecksumManifestTest {

   @RegisterExtension
   static final ServiceFixture service = new ServiceFixture(Map.of());

   @Test
   void wrongExpectedChecksumIsAChecksumError() throws Exception {
      final String source = file("x.txt", "x content");
      final String actual = DigestUtils.sha256Hex("x content");
      final String session = service.createSession("expected", with(item("x.txt", endpoint(source),
            endpoint("sink:/x")), "checksumAlgorithm", "SHA256", "expectedChecksum", "00" + actual.substring(2)));

      final JsonNode error = service.awaitEnd(session, "x.txt").get("source").get("error");
      assertEquals("CHECKSUM", error.get("kind").asText());
      assertEquals("00" + actual.substring(2), error.get("expectedChecksum").asText());
      assertEquals(actual, error.get("actualChecksum").asText());
   }

   @Test
   void manifestItemSetsTheChecksumsOfTheOtherItems() throws Exception {
      final String manifest = file("in.mf", "SHA256(a.txt)= " + DigestUtils.sha256Hex("a content") + "\n"
            + "SHA256(b.txt)= " + DigestUtils.sha256Hex("other content") + "\n"
            + "MD5(c.txt)= " + DigestUtils.md5Hex("c content") + "\n"
            + "SHA1(d.txt)= " + DigestUtils.sha1Hex("d content") + "\n"
            + "SHA512(e.txt)= " + DigestUtils.sha512Hex("other content") + "\n");
      final String session = service.createSession("manifest",
            with(item("in.mf", endpoint(manifest), endpoint("sink:/mf")), "type", "MANIFEST"),
            with(item("d.txt", endpoint(file("d.txt", "d content")), endpoint("sink:/d")),
                  "checksumAlgorithm", "SHA-1", "expectedChecksum", "0123"),
            item("a.txt", endpoint(file("a.txt", "a content")), endpoint("sink:/a")),
            item("b.txt", endpoint(file("b.txt", "b content")), endpoint("sink:/b")),
            item("c.txt", endpoint(file("c.txt", "c content")), endpoint("sink:/c")));

      assertEquals("DONE", service.awaitEnd(session, "in.mf").get("status").asText());
      final JsonNode a = service.awaitEnd(session, "a.txt");
      assertEquals("DONE", a.get("status").asText());
      assertEquals(DigestUtils.sha256Hex("a content"), a.get("checksum").asText());
      assertEquals("CHECKSUM", sourceError(session, "b.txt").get("kind").asText());
      // a line of an unknown algorithm, and an item whose own checksum differs from its line
      assertTrue(sourceError(session, "c.txt").get("message").asText().contains("algorithm"));
      assertTrue(sourceError(session, "d.txt").get("message").asText().contains("SHA1(d.txt)= 0123"));
      // an item added once the manifest is in takes its line too
      service.call("transferService", "addItems", session,
            new Object[] {item("e.txt", endpoint(file("e.txt", "e content")), endpoint("sink:/e"))});
      assertEquals("CHECKSUM", sourceError(session, "e.txt").get("kind").asText());
   }

   @Test
   void manifestSourceListsTheChecksumsOfTheOtherItems() throws Exception {
      final Path out = service.dir.resolve("out.mf");
      final String session = service.createSession("generated",
            with(item("a.txt", endpoint(file("m-a.txt", "a content")), endpoint("sink:/ma")), "checksumAlgorithm",
                  "SHA-256"),
            item("plain.txt", endpoint(file("m-plain.txt", "plain")), endpoint("sink:/mp")),
            item("out.mf", endpoint("manifest:/"), endpoint(out.toUri().toString())));
      assertEquals("DONE", service.awaitEnd(session, "out.mf").get("status").asText());
      assertEquals("SHA256(a.txt)= " + DigestUtils.sha256Hex("a content") + "\n", Files.readString(out));
   }

   @Test
   void manifestSourceWaitsForEveryChecksum() throws Exception {
      for (int run = 0; run < 20; run++) {
         final Object[] items = new Object[13];
         for (int i = 0; i < 12; i++) {
            items[i] = with(item("t" + i, Map.of("uri", "text:/", "content", "text " + i), endpoint("sink:/t" + i)),
                  "checksumAlgorithm", "SHA256");
         }
         items[12] = item("all.mf", endpoint("manifest:/"), Map.of("uri", "text:/"));
         final String session = service.createSession("all-" + run, items);
         final JsonNode state = service.awaitEnd(session, "all.mf");
         assertEquals("DONE", state.get("status").asText());
         assertEquals(12, state.get("targets").get(0).get("content").asText().split("\n").length, state.toString());
      }
   }

   /** The item with the given fields added. */
   private static Map<String, Object> with(final Map<String, Object> item, final Object... keysAndValues) {
      final Map<String, Object> result = new HashMap<>(item);
      for (int i = 0; i < keysAndValues.length; i += 2) {
         result.put((String) keysAndValues[i], keysAndValues[i + 1]);
      }
      return result;
   }

   private static JsonNode sourceError(final String session, final String item) throws Exception {
      return service.awaitEnd(session, item).get("source").get("error");
   }

   private static String file(final String name, final String content) throws Exception {
      return Files.writeString(service.dir.resolve(name), content).toUri().toString();
   }
}
