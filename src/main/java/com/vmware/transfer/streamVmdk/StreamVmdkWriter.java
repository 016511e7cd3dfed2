/*
 * Produces a stream-optimized sparse VMDK in one forward pass, so the output never needs seeking.
 * writeHeader must come first, because it sets descriptorSectors, which the header fields and the
 * starting sector depend on. writeDataGrain compresses each grain into a marker and records in
 * grainTables the sector where it landed; sector tracks the output position throughout.
 * writeTrailer then emits the tables it collected, the directory pointing at them and a footer
 * header with the real directory offset. close releases the deflater and the stream.
 */
package com.vmware.transfer.streamVmdk;

import static com.vmware.transfer.streamVmdk.SparseUtil.*;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * Writes a stream-optimized sparse VMDK front to back: {@link #writeHeader(int, Map)}, then the
 * grains in LBA order, then {@link #writeTrailer()}. The header carries gdOffset GD_AT_END; the
 * grain tables, the grain directory and a footer holding the real gdOffset come at the end.
 */
public class StreamVmdkWriter implements Closeable {

   private static final int GRAIN_BYTES = GRAIN_SECTORS * SECTOR_SIZE;
   /**
    * Entries are 4 bytes each, so 512 entries take 2048 bytes, which is 4 sectors.
    */
   private static final int GT_SECTORS = GTES_PER_GT * 4 / SECTOR_SIZE;

   private final OutputStream out;
   private final long capacity;
   /** Grain table entries (sector of each grain marker) per grain table, null while all are zero */
   private final int[][] grainTables;
   private final Deflater deflater = new Deflater();
   /**
    * Room for the 12-byte prefix, a full grain and slack for data that does not compress;
    * writeDataGrain doubles it when deflate needs more.
    */
   private byte[] grainBuffer = new byte[GRAIN_BYTES + 2 * SECTOR_SIZE];
   private long descriptorSectors;
   /** Sector at which the next write lands */
   private long sector;

   public StreamVmdkWriter(OutputStream out, long capacitySectors) {
      // Buffered by one grain so that the many sector-sized marker and header writes are gathered.
      this.out = new BufferedOutputStream(out, GRAIN_BYTES);
      this.capacity = capacitySectors;
      // One slot per grain table: 2097152 sectors is 16384 grains, which need 32 tables of 512
      // entries.
      this.grainTables = new int[(int) divideAndRoundUp(divideAndRoundUp(capacitySectors, GRAIN_SECTORS), GTES_PER_GT)][];
   }

   /**
    * Writes the header and the embedded descriptor.
    *
    * @param cid the content id of the disk
    * @param ddb the descriptor's ddb.* entries keyed by their full name (e.g. "ddb.adapterType")
    */
   public void writeHeader(int cid, Map<String, String> ddb) throws IOException {
      final StringBuilder text = new StringBuilder()
            .append("# Disk DescriptorFile\n")
            .append("version=1\n")
            .append(String.format("CID=%08x\n", cid))
            .append("parentCID=ffffffff\n")
            .append("createType=\"streamOptimized\"\n\n")
            .append("# Extent description\n")
            .append("RW ").append(capacity).append(" SPARSE \"disk.vmdk\"\n\n")
            .append("# The Disk Data Base\n")
            .append("#DDB\n\n");
      for (Map.Entry<String, String> entry : ddb.entrySet()) {
         // Each entry becomes key = "value", which the reader's parseDescriptor splits at the
         // first = and then unquotes.
         text.append(entry.getKey()).append(" = \"").append(entry.getValue()).append("\"\n");
      }
      final byte[] descriptor = text.toString().getBytes(StandardCharsets.UTF_8);
      // A 700-byte descriptor, for example, takes 2 sectors and is zero-padded on the next write.
      descriptorSectors = divideAndRoundUp(descriptor.length, SECTOR_SIZE);

      // The directory offset is not known yet, so GD_AT_END tells a reader to take it from the
      // footer.
      out.write(header(GD_AT_END));
      out.write(Arrays.copyOf(descriptor, (int) descriptorSectors * SECTOR_SIZE));
      // Sector 0 is the header, so grains start right after the descriptor, which matches the
      // overHead field.
      sector = 1 + descriptorSectors;
   }

   /**
    * Records an all-zero grain: nothing is written and its grain table entry stays 0.
    */
   public void writeProgressGrain(long lba) {
      // A zero entry marks the grain as not present; a reader gets zeroes for it.
   }

   /**
    * Writes a grain as a compressed grain marker. Only the sectors below the capacity are kept
    * of the last, partial grain.
    *
    * @param lba the first sector of the grain, a multiple of 128
    * @param grain 64 KiB of data
    */
   public void writeDataGrain(long lba, byte[] grain) throws IOException {
      deflater.reset();
      // The last grain may be cut short: with capacity 1000 and lba 896, only 104 sectors (53248
      // bytes) are compressed.
      deflater.setInput(grain, 0, (int) Math.min(GRAIN_BYTES, (capacity - lba) * SECTOR_SIZE));
      deflater.finish();
      int length = 12;
      while (!deflater.finished()) {
         if (length == grainBuffer.length) {
            grainBuffer = Arrays.copyOf(grainBuffer, 2 * grainBuffer.length);
         }
         // Deflate output lands after the 12-byte prefix; the buffer doubles whenever it fills,
         // until the stream is finished.
         length += deflater.deflate(grainBuffer, length, grainBuffer.length - length);
      }
      // The prefix is written last because the compressed size is known only at this point.
      ByteBuffer.wrap(grainBuffer).order(ByteOrder.LITTLE_ENDIAN).putLong(lba).putInt(length - 12);
      final int sectors = (int) divideAndRoundUp(length, SECTOR_SIZE);
      // Padding the marker to whole sectors keeps every later marker sector-aligned.
      Arrays.fill(grainBuffer, length, sectors * SECTOR_SIZE, (byte) 0);

      final long grainIndex = lba / GRAIN_SECTORS;
      // For example, lba 1048576 is grain 8192, which is entry 0 of table 16.
      final int table = (int) (grainIndex / GTES_PER_GT);
      // A table is created only when a grain lands in it, so an all-zero stretch leaves its table
      // null.
      if (grainTables[table] == null) {
         grainTables[table] = new int[GTES_PER_GT];
      }
      // The entry holds the sector where this grain's marker starts; it is read before sector
      // advances.
      grainTables[table][(int) (grainIndex % GTES_PER_GT)] = (int) sector;
      out.write(grainBuffer, 0, sectors * SECTOR_SIZE);
      sector += sectors;
   }

   /**
    * Writes the grain tables that hold any grain, the grain directory, the footer and the
    * end-of-stream marker, each behind its marker.
    */
   public void writeTrailer() throws IOException {
      // One 4-byte entry per grain table, rounded up to whole sectors: 32 tables take 128 bytes,
      // padded to 512.
      final ByteBuffer directory = ByteBuffer.allocate((int) divideAndRoundUp(grainTables.length * 4L, SECTOR_SIZE) * SECTOR_SIZE)
            .order(ByteOrder.LITTLE_ENDIAN);
      for (int[] table : grainTables) {
         // A table without grains gets a zero directory entry and is not written.
         if (table == null) {
            directory.putInt(0);
            continue;
         }
         writeMarker(GT_SECTORS, MARKER_GT);
         // writeMarker has already advanced sector, so the directory points at the table data, not
         // at its marker.
         directory.putInt((int) sector);
         final ByteBuffer entries = ByteBuffer.allocate(GT_SECTORS * SECTOR_SIZE).order(ByteOrder.LITTLE_ENDIAN);
         entries.asIntBuffer().put(table);
         out.write(entries.array());
         sector += GT_SECTORS;
      }
      writeMarker(directory.capacity() / SECTOR_SIZE, MARKER_GD);
      // Taken after the directory marker, so gdOffset is the directory's first sector.
      final long gdOffset = sector;
      out.write(directory.array());
      sector += directory.capacity() / SECTOR_SIZE;

      writeMarker(1, MARKER_FOOTER);
      // The footer repeats the header with the real gdOffset filled in.
      out.write(header(gdOffset));
      sector++;
      writeMarker(0, MARKER_EOS);
      // The output is flushed but not closed; the caller still closes it through close.
      out.flush();
   }

   /**
    * Flushes and closes the output stream.
    */
   @Override
   public void close() throws IOException {
      deflater.end();
      out.close();
   }

   private void writeMarker(long numSectors, int type) throws IOException {
      final ByteBuffer marker = ByteBuffer.allocate(SECTOR_SIZE).order(ByteOrder.LITTLE_ENDIAN);
      // numSectors, then a zero size that marks metadata, then the type; the rest of the sector
      // stays zero.
      marker.putLong(numSectors).putInt(0).putInt(type);
      out.write(marker.array());
      sector++;
   }

   private byte[] header(long gdOffset) {
      final ByteBuffer header = ByteBuffer.allocate(SECTOR_SIZE).order(ByteOrder.LITTLE_ENDIAN);
      // Fields follow one another in header order, so each put lands at the matching OFF_ offset
      // in SparseUtil; the rest of the sector stays zero.
      header.putInt(HEADER_MAGIC)
            .putInt(HEADER_VERSION)
            .putInt(FLAG_VALID_NEWLINE_DETECTION | FLAG_COMPRESSED_GRAINS | FLAG_MARKERS)
            .putLong(capacity)
            .putLong(GRAIN_SECTORS)
            .putLong(1)                      // descriptorOffset
            .putLong(descriptorSectors)      // descriptorSize
            .putInt(GTES_PER_GT)
            .putLong(0)                      // rgdOffset: no redundant directory
            .putLong(gdOffset)
            .putLong(1 + descriptorSectors)  // overHead: the grains follow the descriptor
            .put((byte) 0)                   // uncleanShutdown
            .put((byte) '\n').put((byte) ' ').put((byte) '\r').put((byte) '\n')
            .putShort(COMPRESSION_DEFLATE);
      return header.array();
   }
}
