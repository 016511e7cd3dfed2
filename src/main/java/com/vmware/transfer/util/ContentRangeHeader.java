package com.vmware.transfer.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a Content-Range HTTP header
 */
public final class ContentRangeHeader {

   /**
    * Every rejected header is logged with its raw text before null is returned.
    */
   private static final Logger logger = LoggerFactory.getLogger(ContentRangeHeader.class);

   private static final String HEADER_PREFIX = "bytes";

   private final long firstBytePosition;
   private final long lastBytePosition;
   private final long instanceLength;

   private ContentRangeHeader(long firstByte, long lastByte, long instanceLength) {
      this.firstBytePosition = firstByte;
      this.lastBytePosition = lastByte;
      this.instanceLength = instanceLength;
   }

   /**
    * @param contentRangeHeader The Content-Range header from a HTTP response
    * @return A {@link ContentRangeHeader} object with the details parsed from the Content-Range header, or null if
    * a parsing error occured
    */
   public static ContentRangeHeader parse(String contentRangeHeader) {

      if (contentRangeHeader == null) {
         return null;
      }

      // Surrounding whitespace is ignored, so " bytes 0-9/10 " parses like "bytes 0-9/10".
      String header = contentRangeHeader.trim();

      // Check header starts with 'bytes'
      if (!header.startsWith(HEADER_PREFIX)) {
         logger.warn("Invalid HTTP Content-Range header: " + contentRangeHeader);
         return null;
      }

      // Remove header prefix, so we're left with byte_content_range_spec
      String byteContentRangeSpec = header.substring(HEADER_PREFIX.length()).trim();

      // byte_content_range_spec starts with: byte_range_resp_spec "/" and finish
      // with instance_length
      int indexOfSlash = byteContentRangeSpec.indexOf("/");
      if (indexOfSlash == -1) {
         logger.warn("Invalid HTTP Content-Range header: " + contentRangeHeader);
         return null;
      }

      // Split byte_content_range_spec on '/'
      String byteRangeRespSpec = byteContentRangeSpec.substring(0, indexOfSlash).trim();
      // Only the first slash splits the spec; anything after it must parse as one number or be
      // "*".
      String instanceLengthString = byteContentRangeSpec.substring(indexOfSlash + 1).trim();

      long firstBytePosition = 0;
      long lastBytePosition = -1;
      long instanceLength = -1;

      // byte_range_resp_spec = first_byte_pos "-" last-byte-pos, or *
      // Check it's not *
      if (!byteRangeRespSpec.equals("*")) {

         // Split byte_range_spec on '-'
         int indexOfDash = byteRangeRespSpec.indexOf("-");
         // The range must contain a dash, so "bytes 5/100" is rejected.
         if (indexOfDash == -1) {
            logger.warn("Invalid HTTP Content-Range header: " + contentRangeHeader);
            return null;
         }

         // Now we have firstBytePositionString, lastBytePositionString and instanceLengthString
         String firstBytePositionString = byteRangeRespSpec.substring(0, indexOfDash).trim();
         String lastBytePositionString = byteRangeRespSpec.substring(indexOfDash + 1).trim();

         // Parse the longs
         try {
            // No ordering check is made here: "bytes 9-3/10" is returned as first 9, last 3.
            firstBytePosition = Long.parseLong(firstBytePositionString);
            lastBytePosition = Long.parseLong(lastBytePositionString);
         } catch (NumberFormatException e) {
            logger.warn("Invalid HTTP Content-Range header: " + contentRangeHeader);
            return null;
         }
      }

      // instance_length = 1*DIGIT or *
      // check it's not *
      if (!instanceLengthString.equals("*")) {
         try {
            // An instance length of -1 means the sender gave "*"; callers must treat it as
            // unknown.
            instanceLength = Long.parseLong(instanceLengthString);
         } catch (NumberFormatException e) {
            logger.warn("Invalid HTTP Content-Range header: " + contentRangeHeader);
            return null;
         }
      }

      return new ContentRangeHeader(firstBytePosition, lastBytePosition, instanceLength);
   }

   public final long getFirstBytePosition() {
      return firstBytePosition;
   }

   public final long getInstanceLength() {
      return instanceLength;
   }

   public final long getLastBytePosition() {
      return lastBytePosition;
   }
}
