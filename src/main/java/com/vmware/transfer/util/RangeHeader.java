/*
 * Parses an HTTP Range request header holding one byte range and resolves it against a known total
 * size into inclusive start and end offsets. It returns null rather than throwing for a null
 * header, a zero total size, a list of several ranges, or any malformed or unsatisfiable range.
 * Only parse creates instances, so every instance has 0 <= start <= end.
 */
package com.vmware.transfer.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a Range HTTP header
 * Only supports a single byte range
 */
public class RangeHeader {

   private static final Logger logger = LoggerFactory.getLogger(RangeHeader.class);

   private long start;
   private long end;

   public static RangeHeader parse(String rangeHeader, long totalSize) {
      if (rangeHeader == null) {
         return null;
      }

      // A zero-length resource has no satisfiable byte, and the clamping below against totalSize -
      // 1 would give -1.
      if (totalSize == 0) {
         return null;
      }

      String header = rangeHeader.trim();

      // Check header starts with 'bytes'
      if (!header.startsWith("bytes")) {
         logger.warn("Invalid Range header: {}", header);
         return null;
      }

      // Text between 'bytes' and '=' is not checked, so 'bytes=' and 'bytes =' both pass.
      String byteRangeRespSpec = header.substring("bytes".length()).trim();

      int indexOfEquals = byteRangeRespSpec.indexOf("=");
      if (indexOfEquals == -1) {
         logger.warn("Invalid Range header: {}", header);
         return null;
      }

      byteRangeRespSpec = byteRangeRespSpec.substring(indexOfEquals + 1).trim();

      // A multi-range list such as '0-9,20-29' is rejected with null.
      if (byteRangeRespSpec.indexOf(',') != -1) {
         logger.debug("Multiple ranges in Range header, defaulting to full file");
         return null;
      }

      // Split byte_range_spec on '-'
      int indexOfDash = byteRangeRespSpec.indexOf("-");
      if (indexOfDash == -1) {
         logger.warn("HTTP Header Range contains invalid byte range: '{}'", byteRangeRespSpec);
         return null;
      }

      String startString = byteRangeRespSpec.substring(0, indexOfDash).trim();
      String endString = byteRangeRespSpec.substring(indexOfDash + 1).trim();

      // Parse the entries
      long start = -1;
      // A value of -1 marks an omitted side: '500-' leaves end at -1, and '-500' leaves start at
      // -1.
      long end = -1;

      if (startString.length() > 0) {
         try {
            start = Long.parseLong(startString);
         } catch (NumberFormatException e) {
            logger.warn("Unable to parse first byte in range '{}': {}", byteRangeRespSpec, e.getMessage());
            return null;
         }
         if (start < 0) {
            logger.warn("Unable to parse first byte in range '{}': Start index is negative", byteRangeRespSpec);
            return null;
         }
      }

      if (endString.length() > 0) {
         try {
            end = Long.parseLong(endString);
         } catch (NumberFormatException e) {
            logger.warn("Unable to parse last byte in range '{}': {}", byteRangeRespSpec, e.getMessage());
            return null;
         }
         // The end text is everything after the first '-', so '0--5' parses end as -5 and is
         // rejected here.
         if (end < 0) {
            logger.warn("Unable to parse last byte in range '{}': End index is negative", byteRangeRespSpec);
            return null;
         }
      }

      // No values specified
      if (start < 0 && end < 0) {
         // Both sides are empty, as in 'bytes=-'.
         return null;
      }

      // Clamp to the file size; without a start, end is the length of the suffix
      if (start >= 0) {
         // A start past the file is pulled back to the last byte: '5000-' with totalSize 1000
         // becomes 999-999.
         start = Math.min(start, totalSize - 1);
         if (end >= 0) {
            end = Math.min(end, totalSize - 1);
         } else {
            end = totalSize - 1;
         }
      } else {
         // Suffix form: '-300' with totalSize 1000 gives start 700 and end 999, and '-5000' is
         // clamped to start 0.
         start = Math.max(0, totalSize - end);
         end = totalSize - 1;
      }

      // Bad header
      if (start < 0 || end < 0) {
         // This is reachable when totalSize is negative, because clamping against totalSize - 1
         // then produces negative positions.
         logger.warn("Negative byte position in range {}", byteRangeRespSpec);
         return null;
      }

      if (end < start) {
         // Reached by '500-100', or by the suffix '-0', which yields start 1000 > end 999 for
         // totalSize 1000.
         logger.warn("Last byte position must be greater than first byte position ({})", byteRangeRespSpec);
         return null;
      }

      return new RangeHeader(start, end);
   }

   /**
    * Private so that instances come only from parse, which enforces the range invariant.
    */
   private RangeHeader(long start, long end) {
      this.start = start;
      this.end = end;
   }

   public long getStart() {
      return start;
   }

   public long getEnd() {
      return end;
   }
}
