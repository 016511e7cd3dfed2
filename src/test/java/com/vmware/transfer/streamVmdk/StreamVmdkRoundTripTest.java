package com.vmware.transfer.streamVmdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Writes a small stream-optimized VMDK in memory and reads it back: zero grains, data grains and
 * a partial last grain.
 */
public class StreamVmdkRoundTripTest {

   @Test
   public void roundTrip() throws Exception {
      final long capacity = 4 * 128 + 44; // four full grains and a last one of 44 sectors
      final Map<String, String> ddb = new LinkedHashMap<>();
      ddb.put("ddb.adapterType", "lsilogic");
      ddb.put("ddb.virtualHWVersion", "10");

      // grains 0 and 3 are zero, grain 4 is the partial last grain
      final byte[][] grains = new byte[5][];
      for (int i : new int[] {1, 2, 4}) {
         grains[i] = new byte[65536];
         for (int b = 0; b < (i == 4 ? 44 * 512 : 65536); b++) {
            grains[i][b] = (byte) (b * 31 + i);
         }
      }

      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final StreamVmdkWriter writer = new StreamVmdkWriter(out, capacity);
      writer.writeHeader(0x1234abcd, ddb);
      for (int i = 0; i < grains.length; i++) {
         if (grains[i] == null) {
            writer.writeProgressGrain(i * 128L);
         } else {
            writer.writeDataGrain(i * 128L, grains[i]);
         }
      }
      writer.writeTrailer();
      writer.close();

      final StreamVmdkReader reader = new StreamVmdkReader(new ByteArrayInputStream(out.toByteArray()));
      assertEquals(capacity, reader.getCapacityInSectors());
      assertEquals(128, reader.getGrainSize());
      assertEquals("lsilogic", reader.getAdapterType());
      assertEquals(ddb, reader.getDdb());

      final byte[] buf = new byte[reader.getGrainSize() * 512];
      final List<Long> expectedLbas = List.of(128L, 256L, 512L);
      int dataGrains = 0;
      int length;
      while ((length = reader.getNextGrain(buf)) >= 0) {
         if (length > 0) {
            final long lba = reader.getCurrentLba();
            assertEquals(expectedLbas.get(dataGrains++), lba);
            final int grain = (int) (lba / 128);
            assertEquals(grain == 4 ? 44 * 512 : 65536, length);
            assertArrayEquals(Arrays.copyOf(grains[grain], length), Arrays.copyOf(buf, length));
         }
      }
      assertEquals(expectedLbas.size(), dataGrains);
   }
}
