/*
 * Covers OVA packages, which are tar archives: SOURCE_OVA items split one into its entries, and
 * TARGET_OVA items build one from several sources. The ova helper writes a package with a SHA256
 * manifest placed right after the first entry. sourceOva runs a SOURCE_OVA item into a new folder
 * named after its token and returns the end state. The tests check which entries land where, and
 * that a wrong manifest line or a late descriptor fails. They also check that a built package
 * holds its sources in order, and that a failed build leaves its other source waiting.
 */
package com.vmware.transfer.impl;

import static com.vmware.transfer.ServiceFixture.endpoint;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.transfer.ServiceFixture;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class OvaTest {

   /**
    * Name and content pairs, read two at a time; the .ovf comes first.
    */
   private static final String[] PACKAGE = {"vm.ovf", "<Envelope/>", "disk1.vmdk", "disk data", "data.iso", "iso"};

   @RegisterExtension
   static final ServiceFixture service = new ServiceFixture(Map.of());

   @Test
   void packageIsSplitIntoItsEntries() throws Exception {
      final JsonNode state = sourceOva("split", ova("split.ova", false, PACKAGE), "ALL_CONTENT");
      assertEquals("DONE", state.get("status").asText(), state.toString());
      // Four targets: the three entries plus vm.mf, which the ova helper adds.
      assertEquals(4, state.get("targetEndpointStates").size());
      final Path dir = service.dir.resolve("split");
      // Entries are written with the token added to the base name, for example vm.ovf with token
      // split becomes vm_split.ovf.
      assertEquals("<Envelope/>", Files.readString(dir.resolve("vm_split.ovf")));
      assertEquals("disk data", Files.readString(dir.resolve("disk1_split.vmdk")));
      assertEquals("iso", Files.readString(dir.resolve("data_split.iso")));
   }

   @Test
   void optionsChooseTheEntriesAndBadPackagesFail() throws Exception {
      final Path ova = ova("options.ova", false, PACKAGE);
      assertEquals("DONE", sourceOva("ovf", ova, "OVF_MF_CERT_CONTENT").get("status").asText());
      assertTrue(Files.exists(service.dir.resolve("ovf/vm_ovf.ovf")));
      // OVF_MF_CERT_CONTENT writes the descriptor but not the disk entry.
      assertFalse(Files.exists(service.dir.resolve("ovf/disk1_ovf.vmdk")));

      final Path iso = service.dir.resolve("the.iso");
      // PREDEFINED_CONTENT takes its targets from ovaTargets, each naming the entry it receives;
      // here only data.iso is written, to the.iso.
      final String session = service.createSession("predefined", Map.of("name", "predefined", "type", "SOURCE_OVA",
            "source", endpoint(ova.toUri().toString()), "ovaTransferOption", "PREDEFINED_CONTENT",
            "ovaTargets", List.of(Map.of("uri", iso.toUri().toString(), "name", "data.iso"))));
      assertEquals("DONE", service.awaitEnd(session, "predefined").get("status").asText());
      assertEquals("iso", Files.readString(iso));

      // the manifest line of data.iso does not match the entry
      final JsonNode tampered = sourceOva("tampered", ova("tampered.ova", true, PACKAGE), "ALL_CONTENT");
      assertEquals("ERROR", tampered.get("status").asText());
      for (JsonNode target : tampered.get("targetEndpointStates")) {
         // Only the data.iso target has error kind CHECKSUM; for all others textValue on the
         // missing field gives null.
         assertEquals(target.get("name").asText().equals("data.iso") ? "CHECKSUM" : null,
               target.get("error").path("kind").textValue(), target.toString());
      }

      // Here the .ovf is the second entry, after disk1.vmdk and vm.mf, so the source fails with a
      // message about the first file.
      final JsonNode late = sourceOva("late", ova("late.ova", false, "disk1.vmdk", "disk data", "vm.ovf", "<x/>"),
            "ALL_CONTENT");
      assertTrue(late.get("source").get("error").get("message").asText().contains("first file"), late.toString());
   }

   @Test
   void targetOvaIsATarOfItsSources() throws Exception {
      final List<Object> sources = new ArrayList<>();
      // Each pair becomes a file under service.dir, whose file URI is added as a source in package
      // order.
      for (int i = 0; i < PACKAGE.length; i += 2) {
         sources.add(endpoint(Files.writeString(service.dir.resolve(PACKAGE[i]), PACKAGE[i + 1]).toUri().toString()));
      }
      final Path target = service.dir.resolve("out.ova");
      final String session = service.createSession("pack", Map.of("name", "out.ova", "type", "TARGET_OVA",
            "ovaSources", sources, "targets", List.of(endpoint(target.toUri().toString()))));
      assertEquals("DONE", service.awaitEnd(session, "out.ova").get("status").asText());

      final Map<String, String> entries = new LinkedHashMap<>();
      try (TarArchiveInputStream in = new TarArchiveInputStream(Files.newInputStream(target))) {
         for (TarArchiveEntry entry = in.getNextTarEntry(); entry != null; entry = in.getNextTarEntry()) {
            entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
         }
      }
      // Flattening the tar back into name and content pairs must give PACKAGE exactly, so the
      // sources keep their order and file names, and no manifest is added.
      assertEquals(List.of(PACKAGE), entries.entrySet().stream()
            .flatMap(e -> List.of(e.getKey(), e.getValue()).stream()).toList());
   }

   @Test
   void aFailedTargetOvaClosesTheStreamsOfItsOtherSources() throws Exception {
      final String first = Files.writeString(service.dir.resolve("first.txt"), "first").toUri().toString();
      // second.bin is placed in the ds1 folder so it can be addressed through a datastore URI.
      Files.writeString(Files.createDirectories(service.dir.resolve("ds1/o")).resolve("second.bin"), "second");
      // a datastore source has no size up front, which its tar entry needs
      final String session = service.createSession("sizeless", Map.of("name", "s.ova", "type", "TARGET_OVA",
            "ovaSources", List.of(endpoint(first), endpoint("ds:///vmfs/volumes/ds1/o/second.bin")),
            "targets", List.of(endpoint(service.dir.resolve("s.ova").toUri().toString()))));
      assertEquals("ERROR", service.awaitEnd(session, "s.ova").get("status").asText());
      // The first source may still read TRANSFERRING when the item ends, so its state is polled
      // until it changes; it must settle at WAITING.
      final JsonNode state = service.awaitItem(session, "s.ova", 10,
            s -> !s.get("sourceEndpointStates").get(0).get("status").asText().equals("TRANSFERRING"));
      assertEquals("WAITING", state.get("sourceEndpointStates").get(0).get("status").asText(), state.toString());
   }

   /** Runs a SOURCE_OVA item whose target is a file in a folder named after the token. */
   private static JsonNode sourceOva(final String token, final Path ova, final String option) throws Exception {
      // createDirectories also succeeds when the folder already exists.
      final Path dir = Files.createDirectories(service.dir.resolve(token));
      final String session = service.createSession(token, Map.of("name", token, "type", "SOURCE_OVA",
            "source", endpoint(ova.toUri().toString()), "checksumAlgorithm", "SHA256", "ovaTransferOption", option,
            "targets", List.of(endpoint(dir.resolve(token + ".ova").toUri().toString()))));
      return service.awaitEnd(session, token);
   }

   /** Writes a package of the given names and contents with a .mf after the first entry. */
   private static Path ova(final String name, final boolean wrongLastLine, final String... namesAndContents)
         throws Exception {
      // One manifest line per pair in the form "SHA256(name)= hex"; with wrongLastLine, the last
      // pair's line hashes other text than its content, so its checksum fails.
      final StringBuilder mf = new StringBuilder();
      for (int i = 0; i < namesAndContents.length; i += 2) {
         final boolean wrong = wrongLastLine && i == namesAndContents.length - 2;
         mf.append("SHA256(").append(namesAndContents[i]).append(")= ")
               .append(DigestUtils.sha256Hex(wrong ? "" : namesAndContents[i + 1])).append('\n');
      }
      final Path path = service.dir.resolve(name);
      try (TarArchiveOutputStream out = new TarArchiveOutputStream(Files.newOutputStream(path))) {
         for (int i = 0; i < namesAndContents.length; i += 2) {
            put(out, namesAndContents[i], namesAndContents[i + 1]);
            // The manifest goes right after the first entry, so PACKAGE is written as vm.ovf,
            // vm.mf, disk1.vmdk, data.iso.
            if (i == 0) {
               put(out, "vm.mf", mf.toString());
            }
         }
      }
      return path;
   }

   private static void put(final TarArchiveOutputStream out, final String name, final String content)
         throws Exception {
      final byte[] data = content.getBytes(StandardCharsets.UTF_8);
      final TarArchiveEntry entry = new TarArchiveEntry(name);
      // A tar header holds the entry length, so the UTF-8 byte count must be set before
      // putArchiveEntry.
      entry.setSize(data.length);
      out.putArchiveEntry(entry);
      out.write(data);
      out.closeArchiveEntry();
   }
}
