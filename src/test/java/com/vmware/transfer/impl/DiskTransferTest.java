package com.vmware.transfer.impl;

import static com.vmware.transfer.ServiceFixture.endpoint;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.transfer.ServiceFixture;
import com.vmware.transfer.streamVmdk.StreamVmdkReader;
import com.vmware.transfer.streamVmdk.StreamVmdkWriter;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Disks uploaded to a datastore from a stream-optimized VMDK and downloaded again as one.
 */
class DiskTransferTest {

   private static final String DISK_URI = "ds:///vmfs/volumes/ds1/disks/a.vmdk";
   @RegisterExtension
   static final ServiceFixture service = new ServiceFixture(Map.of());

   @Test
   void diskGoesUpAndComesBackWithoutItsZeroGrains() throws Exception {
      // grains 0 and 2 are zero; grains 1 and 3 (the partial last one, 44 sectors) have data with
      // zero sectors at their start and in their middle
      final long capacity = 3 * 128 + 44;
      final byte[] raw = new byte[(int) capacity * 512];
      for (int sector = 0; sector < capacity; sector++) {
         if ((sector / 128 == 1 || sector / 128 == 3) && !List.of(0, 1, 2, 20).contains(sector % 128)) {
            Arrays.fill(raw, sector * 512, sector * 512 + 512, (byte) (sector + 1));
         }
      }
      final Path source = service.dir.resolve("in.vmdk");
      try (OutputStream out = Files.newOutputStream(source)) {
         final StreamVmdkWriter writer = new StreamVmdkWriter(out, capacity);
         writer.writeHeader(7, Map.of("ddb.adapterType", "lsilogic"));
         for (int grain = 0; grain < 4; grain++) {
            if (grain % 2 == 0) {
               writer.writeProgressGrain(grain * 128L);
            } else {
               writer.writeDataGrain(grain * 128L, Arrays.copyOfRange(raw, grain * 65536, grain * 65536 + 65536));
            }
         }
         writer.writeTrailer();
         writer.close();
      }

      final JsonNode up = transfer("up", endpoint(source.toUri().toString()), endpoint(DISK_URI));
      assertEquals("DONE", up.get("status").asText());
      final Path stored = service.dir.resolve("ds1/disks/a.vmdk");
      assertEquals(Files.size(stored), up.get("targets").get(0).get("storageUsed").asLong());

      final Path target = service.dir.resolve("out.vmdk");
      assertEquals("DONE", transfer("down", endpoint(DISK_URI), endpoint(target.toUri().toString()))
            .get("status").asText());
      try (InputStream in = Files.newInputStream(target)) {
         final StreamVmdkReader reader = new StreamVmdkReader(in);
         assertEquals(capacity, reader.getCapacityInSectors());
         assertEquals("lsilogic", reader.getAdapterType());
         final byte[] read = new byte[raw.length];
         final byte[] grain = new byte[65536];
         final List<Long> lbas = new ArrayList<>();
         for (int length; (length = reader.getNextGrain(grain)) >= 0; ) {
            if (length > 0) {
               lbas.add(reader.getCurrentLba());
               System.arraycopy(grain, 0, read, (int) reader.getCurrentLba() * 512, length);
            }
         }
         assertEquals(List.of(128L, 384L), lbas);
         assertArrayEquals(raw, read);
      }
   }

   @Test
   void textFileIsNotADisk() throws Exception {
      final Path source = Files.writeString(service.dir.resolve("a.txt"), "not a disk\n");
      final JsonNode state = transfer("text", endpoint(source.toUri().toString()),
            endpoint("ds:///vmfs/volumes/ds1/text.vmdk"));
      assertEquals("ERROR", state.get("status").asText());
      assertEquals("PROTOCOL", state.get("targets").get(0).get("error").get("kind").asText());
   }

   @Test
   void bytesAfterTheEndOfStreamMarkerAreDropped() throws Exception {
      final byte[] data = new byte[65536];
      Arrays.fill(data, (byte) 7);
      final Path source = service.dir.resolve("pad.vmdk");
      try (OutputStream out = Files.newOutputStream(source)) {
         final StreamVmdkWriter writer = new StreamVmdkWriter(out, 128);
         writer.writeHeader(8, Map.of());
         writer.writeDataGrain(0, data);
         writer.writeTrailer();
         writer.close();
      }
      Files.write(source, new byte[400_000], StandardOpenOption.APPEND);

      assertEquals("DONE", transfer("pad", endpoint(source.toUri().toString()),
            endpoint("ds:///vmfs/volumes/ds1/disks/pad.vmdk")).get("status").asText());
      final byte[] stored = Files.readAllBytes(service.dir.resolve("ds1/disks/pad.vmdk"));
      assertArrayEquals(data, Arrays.copyOfRange(stored, stored.length - data.length, stored.length));
   }

   /** Runs a DISK item with a thin target format and returns its end state. */
   private static JsonNode transfer(final String name, final Object source, final Object target) throws Exception {
      final String session = service.createSession(name, Map.of("name", name, "type", "DISK",
            "targetDiskFormat", "THIN", "source", source, "targets", List.of(target)));
      return service.awaitEnd(session, name);
   }
}
