/*
 * Parses a stream-optimized sparse VMDK in one forward pass over an InputStream and never seeks
 * back. The constructor checks the header, reads the embedded descriptor into ddb and skips to the
 * first grain. After that, each getNextGrain call consumes one marker sector plus whatever that
 * marker announces: it inflates grain data into the caller's buffer and skips tables, directory
 * and footer. position counts the bytes consumed, so skipTo can move forward to absolute offsets.
 * One Inflater and one marker buffer are reused across calls until the end-of-stream marker.
 */
package com.vmware.transfer.streamVmdk;

import static com.vmware.transfer.streamVmdk.SparseUtil.*;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a stream-optimized sparse VMDK front to back: the header and embedded descriptor when
 * constructed, then one grain (or marker) per {@link #getNextGrain(byte[])} call.
 */
public class StreamVmdkReader {

   private static final Logger logger = LoggerFactory.getLogger(StreamVmdkReader.class);

   /** Upper bound for the descriptor, to refuse absurd headers before allocating. */
   private static final long MAX_DESCRIPTOR_SECTORS = 2048;

   private final InputStream in;
   private final long capacity;
   private final int grainSize;
   private final Map<String, String> ddb = new LinkedHashMap<>();
   private final Inflater inflater = new Inflater();
   /**
    * Holds the current marker sector and, for a grain, its compressed payload; it grows on demand
    * and is kept for later grains.
    */
   private byte[] marker = new byte[SECTOR_SIZE];
   /**
    * Bytes consumed from in so far; readFully and skipTo keep it in step so that offsets from the
    * header and markers become forward skips.
    */
   private long position;
   /**
    * Stays -1 until the first grain is returned.
    */
   private long currentLba = -1;
   /**
    * Set at the end-of-stream marker; from then on the inflater is ended and every call returns
    * -1.
    */
   private boolean ended;

   /**
    * Reads the header and the embedded descriptor.
    *
    * @throws VmdkFormatException if the stream is not a stream-optimized sparse VMDK
    */
   public StreamVmdkReader(InputStream in) throws IOException, VmdkFormatException {
      this.in = in;
      // readNBytes blocks until it has 512 bytes or the stream ends, so a short array means the
      // stream itself is too short.
      final byte[] first = in.readNBytes(SECTOR_SIZE);
      if (first.length < SECTOR_SIZE) {
         throw new VmdkFormatException("Not a sparse VMDK: shorter than its header");
      }
      position = SECTOR_SIZE;
      final ByteBuffer header = ByteBuffer.wrap(first).order(ByteOrder.LITTLE_ENDIAN);
      if (header.getInt(0) != HEADER_MAGIC) {
         throw new VmdkFormatException("Not a sparse VMDK: bad magic number");
      }
      final int version = header.getInt(OFF_VERSION);
      if (version < 1 || version > HEADER_VERSION) {
         throw new VmdkFormatException("Unsupported sparse VMDK version " + version);
      }
      final int flags = header.getInt(OFF_FLAGS);
      // Both bits must be set: flags 0x30001 pass, while 0x10001 (compressed grains without
      // markers) fails.
      if ((flags & (FLAG_COMPRESSED_GRAINS | FLAG_MARKERS)) != (FLAG_COMPRESSED_GRAINS | FLAG_MARKERS)) {
         throw new VmdkFormatException("Not a stream-optimized VMDK: flags 0x" + Integer.toHexString(flags));
      }
      if (header.getShort(OFF_COMPRESS_ALGORITHM) != COMPRESSION_DEFLATE) {
         throw new VmdkFormatException("Unsupported compression algorithm " + header.getShort(OFF_COMPRESS_ALGORITHM));
      }
      capacity = header.getLong(OFF_CAPACITY);
      final long grain = header.getLong(OFF_GRAIN_SIZE);
      // 2048 sectors is 1 MiB, which keeps the int cast below and the buffer sizes small.
      if (capacity < 0 || grain < 1 || grain > 2048) {
         throw new VmdkFormatException("Bad capacity " + capacity + " or grain size " + grain);
      }
      grainSize = (int) grain;

      final long descriptorOffset = header.getLong(OFF_DESCRIPTOR_OFFSET);
      final long descriptorSize = header.getLong(OFF_DESCRIPTOR_SIZE);
      // A zero offset or size means there is no descriptor; ddb then stays empty and
      // getAdapterType returns ide.
      if (descriptorOffset > 0 && descriptorSize > 0) {
         if (descriptorSize > MAX_DESCRIPTOR_SECTORS) {
            throw new VmdkFormatException("Descriptor too large: " + descriptorSize + " sectors");
         }
         // Header offsets count sectors, so they are turned into byte offsets for skipTo.
         skipTo(descriptorOffset * SECTOR_SIZE);
         // The size check above caps this at 2048 * 512 = 1 MiB, so the int arithmetic cannot
         // overflow.
         parseDescriptor(read((int) descriptorSize * SECTOR_SIZE));
      }
      // Grains start after the metadata (tables placed before the grains are not needed)
      skipTo(header.getLong(OFF_OVERHEAD) * SECTOR_SIZE);
      logger.debug("Stream-optimized VMDK: version {}, capacity {} sectors, grain {} sectors, ddb {}",
            version, capacity, grainSize, ddb);
   }

   /** @return ddb.adapterType of the descriptor, "ide" (the format's default) if absent */
   public String getAdapterType() {
      return ddb.getOrDefault("ddb.adapterType", "ide");
   }

   public long getCapacityInSectors() {
      return capacity;
   }

   /** @return the descriptor's ddb.* entries, keyed by their full name (e.g. "ddb.adapterType"), in file order */
   public Map<String, String> getDdb() {
      // The view is read-only but reflects the live map.
      return Collections.unmodifiableMap(ddb);
   }

   /** @return the grain size in sectors */
   public int getGrainSize() {
      return grainSize;
   }

   /** @return the LBA of the first sector of the grain last returned by {@link #getNextGrain(byte[])} */
   public long getCurrentLba() {
      return currentLba;
   }

   /**
    * Reads the next grain or marker.
    *
    * @param buf receives the grain's data, at least {@link #getGrainSize()} sectors long
    * @return the number of bytes put in buf (whole sectors, none past the capacity), 0 for a
    *         marker, -1 at the end-of-stream marker, once what follows it is read and dropped
    */
   public int getNextGrain(byte[] buf) throws IOException, VmdkFormatException {
      if (ended) {
         return -1;
      }
      // Every marker starts with a full sector; a stream that ends here, before the end-of-stream
      // marker, gets an EOFException from readFully.
      readFully(marker, 0, SECTOR_SIZE);
      final ByteBuffer m = ByteBuffer.wrap(marker).order(ByteOrder.LITTLE_ENDIAN);
      final long value = m.getLong(0);
      final int size = m.getInt(8);
      // A size of 0 marks metadata; any other size is a grain's compressed length.
      if (size == 0) {
         // metadata marker: numSectors, 0, type; the sectors it announces follow it
         final int type = m.getInt(12);
         switch (type) {
            case MARKER_EOS:
               ended = true;
               inflater.end();
               // a writer may pad its output after the marker: read and drop it
               in.transferTo(OutputStream.nullOutputStream());
               return -1;
            case MARKER_GT:
            case MARKER_GD:
            case MARKER_FOOTER:
               // value counts the table, directory or footer sectors that follow; a grain table
               // marker with value 4, for example, skips 2048 bytes.
               skipTo(position + value * SECTOR_SIZE);
               return 0;
            default:
               throw new VmdkFormatException("Unknown marker type " + type + " at offset " + (position - SECTOR_SIZE));
         }
      }

      // grain marker: lba, compressed size, deflate data, padded to a sector
      if (size < 0 || size > 2 * grainSize * SECTOR_SIZE + SECTOR_SIZE || value < 0 || value >= capacity) {
         throw new VmdkFormatException("Bad grain marker (lba " + value + ", size " + size + ")");
      }
      // The 12-byte lba and size prefix plus the payload, padded to whole sectors: a size of 1000
      // gives 1012 bytes, which is 2 sectors, 1024 bytes.
      final int total = (int) divideAndRoundUp(12L + size, SECTOR_SIZE) * SECTOR_SIZE;
      if (marker.length < total) {
         // The copy keeps the marker sector already read, so the rest of the grain is appended at
         // offset 512.
         marker = Arrays.copyOf(marker, total);
      }
      readFully(marker, SECTOR_SIZE, total - SECTOR_SIZE);

      inflater.reset();
      // The payload starts after the 8-byte lba and the 4-byte size.
      inflater.setInput(marker, 12, size);
      int length = 0;
      try {
         // Stops when buf is full or the deflate stream ends, whichever comes first; inflated
         // output beyond buf.length is not read.
         while (length < buf.length && !inflater.finished()) {
            final int n = inflater.inflate(buf, length, buf.length - length);
            // No progress while the inflater wants more input means the compressed data ended
            // early.
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
               throw new VmdkFormatException("Truncated compressed grain at lba " + value);
            }
            length += n;
         }
      } catch (DataFormatException e) {
         throw new VmdkFormatException("Bad compressed grain at lba " + value, e);
      }
      // whole sectors only, and nothing past the end of the disk
      final int sectorsRead = (int) divideAndRoundUp(length, SECTOR_SIZE);
      // Zeroes the tail of the last partial sector, so buf must hold the rounded-up length; 1000
      // inflated bytes become 2 sectors with bytes 1000 to 1023 zeroed.
      Arrays.fill(buf, length, sectorsRead * SECTOR_SIZE, (byte) 0);
      currentLba = value;
      // Clipped to the disk: with capacity 1000 and a full 128-sector grain at LBA 896, only 104
      // sectors (53248 bytes) are reported.
      return (int) Math.min(sectorsRead, capacity - value) * SECTOR_SIZE;
   }

   private void parseDescriptor(byte[] descriptor) {
      int end = 0;
      // The descriptor area is zero-padded to whole sectors, so the text ends at the first zero
      // byte.
      while (end < descriptor.length && descriptor[end] != 0) {
         end++;
      }
      // Accepts both LF and CRLF line ends.
      for (String line : new String(descriptor, 0, end, StandardCharsets.UTF_8).split("\r?\n")) {
         final int eq = line.indexOf('=');
         if (line.startsWith("ddb.") && eq > 0) {
            String value = line.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
               value = value.substring(1, value.length() - 1);
            }
            // A repeated key keeps its first position in the LinkedHashMap and takes its last
            // value.
            ddb.put(line.substring(0, eq).trim(), value);
         }
      }
   }

   private byte[] read(int length) throws IOException {
      final byte[] data = new byte[length];
      readFully(data, 0, length);
      return data;
   }

   private void readFully(byte[] b, int off, int len) throws IOException {
      // readNBytes returns fewer bytes only at the end of the stream, which here means the file is
      // cut short.
      if (in.readNBytes(b, off, len) != len) {
         throw new EOFException("Stream-optimized VMDK ends before its end-of-stream marker");
      }
      position += len;
   }

   private void skipTo(long offset) throws IOException {
      // Offsets at or behind position are ignored because the stream cannot move back; skipNBytes
      // throws EOFException if the stream ends first.
      if (offset > position) {
         in.skipNBytes(offset - position);
         position = offset;
      }
   }
}
