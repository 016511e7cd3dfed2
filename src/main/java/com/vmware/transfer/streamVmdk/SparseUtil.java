/*
 * Holds the constants that the stream-optimized VMDK reader and writer share: header field
 * offsets, flag bits, marker types and table geometry. It also has a rounded-up division that both
 * classes use to size sectors and tables.
 */
package com.vmware.transfer.streamVmdk;

/**
 * Constants of the stream-optimized sparse VMDK format, and a division helper.
 */
public final class SparseUtil {

   static final int SECTOR_SIZE = 512;
   static final int HEADER_MAGIC = 0x564d444b; // "KDMV" read as a little-endian int
   static final int HEADER_VERSION = 3;
   static final int FLAG_VALID_NEWLINE_DETECTION = 1;
   static final int FLAG_COMPRESSED_GRAINS = 1 << 16;
   /**
    * The reader accepts a file only when both this bit and FLAG_COMPRESSED_GRAINS are set.
    */
   static final int FLAG_MARKERS = 1 << 17;
   static final short COMPRESSION_DEFLATE = 1;
   static final long GD_AT_END = -1L;
   /**
    * The writer always uses this grain size; the reader accepts any size from 1 to 2048 sectors.
    */
   static final int GRAIN_SECTORS = 128;
   static final int GTES_PER_GT = 512;

   static final int MARKER_EOS = 0;
   static final int MARKER_GT = 1;
   static final int MARKER_GD = 2;
   static final int MARKER_FOOTER = 3;

   // Field offsets in the 512-byte sparse extent header
   static final int OFF_VERSION = 4;
   static final int OFF_FLAGS = 8;
   static final int OFF_CAPACITY = 12;
   static final int OFF_GRAIN_SIZE = 20;
   static final int OFF_DESCRIPTOR_OFFSET = 28;
   static final int OFF_DESCRIPTOR_SIZE = 36;
   static final int OFF_OVERHEAD = 64;
   static final int OFF_COMPRESS_ALGORITHM = 77;

   private SparseUtil() {
   }

   /**
    * @return dividend / divisor rounded up, e.g. divideAndRoundUp(300, 128) is 3
    */
   public static long divideAndRoundUp(long dividend, long divisor) {
      // Expects a positive divisor and a sum that does not overflow; for example, 256 and 128 give
      // 383 / 128 = 2.
      return (dividend + divisor - 1) / divisor;
   }
}
