// Stand-in for a virtual disk kept by a host on a datastore, in one file: a text header, then the
// disk's sectors one after another (the file is sparse where sectors were never written):
//   #disk <capacity sectors> <format> <adapter type>
//   <key>=<value>                                  one line for each entry of the disk's database
//   <empty line>
//   <capacity x 512 bytes>
// The format is recorded only; it does not change the layout.
package com.vmware.vsphere.vcde.vspheremgmt.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class StandInDiskFile {

   static final int SECTOR_SIZE = 512;
   private static final String MAGIC = "#disk ";
   private static final int MAX_HEADER = 1 << 20;

   final long capacity;
   final String format;
   final String adapterType;
   final Map<String, String> ddb;

   StandInDiskFile(final long capacity, final String format, final String adapterType, final Map<String, String> ddb) {
      this.capacity = capacity;
      this.format = format;
      this.adapterType = adapterType;
      this.ddb = ddb;
   }

   /** @return the header, which sector 0 follows */
   byte[] header() {
      return (MAGIC + capacity + " " + format + " " + adapterType + "\n" + ddbText(ddb) + "\n")
            .getBytes(StandardCharsets.UTF_8);
   }

   /**
    * Reads the header of a disk file.
    *
    * @param in the file's data; left at sector 0
    * @throws IOException when the file is not a disk
    */
   static StandInDiskFile read(final InputStream in) throws IOException {
      // A real VMDK file, whether a text descriptor or a binary sparse extent, does not start with
      // this header, so such a file fails here as "Not a disk".
      final ByteArrayOutputStream header = new ByteArrayOutputStream();
      int previous = -1;
      for (int b = in.read(); !(b == '\n' && previous == '\n'); b = in.read()) {
         if (b < 0 || header.size() == MAX_HEADER) {
            throw new IOException("Not a disk");
         }
         header.write(b);
         previous = b;
      }
      final String text = header.toString(StandardCharsets.UTF_8);
      final int firstLineEnd = text.indexOf('\n');
      final String[] fields = text.substring(0, firstLineEnd).split(" ");
      if (!text.startsWith(MAGIC) || fields.length != 4) {
         throw new IOException("Not a disk");
      }
      try {
         return new StandInDiskFile(Long.parseLong(fields[1]), fields[2], fields[3],
               parseDdb(text.substring(firstLineEnd + 1)));
      } catch (NumberFormatException e) {
         throw new IOException("Not a disk");
      }
   }

   /** @return the entries of "key=value" lines; other lines are left out */
   static Map<String, String> parseDdb(final String text) {
      final Map<String, String> ddb = new LinkedHashMap<>();
      for (String line : text.split("\n")) {
         final int eq = line.indexOf('=');
         if (eq > 0) {
            ddb.put(line.substring(0, eq), line.substring(eq + 1));
         }
      }
      return ddb;
   }

   static String ddbText(final Map<String, String> ddb) {
      final StringBuilder text = new StringBuilder();
      for (Map.Entry<String, String> entry : ddb.entrySet()) {
         text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
      }
      return text.toString();
   }
}
