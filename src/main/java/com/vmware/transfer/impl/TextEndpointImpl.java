/*
 * In-memory text endpoint: as a source it encodes the endpoint's content string to UTF-8 bytes
 * when constructed and serves them from a byte-array stream; as a target it decodes written bytes
 * back into a string that getState reports once the stream is closed. A missing source string sets
 * a protocol error both at construction and when a read is attempted.
 */
package com.vmware.transfer.impl;

import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferEndpointState;
import com.vmware.transfer.TransferError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.io.output.WriterOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoint whose content is a text string held in memory.
 */
public class TextEndpointImpl extends TransferEndpointImpl {

   private final static Logger logger = LoggerFactory.getLogger(TextEndpointImpl.class);

   byte[] sourceContent;
   String targetContent;

   public TextEndpointImpl(TransferEndpoint endpoint, TransferItemImpl item,
                           boolean isSource) {
      super(endpoint, item);

      // Only a source takes content; a target starts with both content fields null.
      if (isSource) {
         // If transfer item could not be constructed, error will be set and
         // item will fail
         final String text = endpoint.getContent();
         if (text != null) {
            sourceContent = text.getBytes(StandardCharsets.UTF_8);
            // Size counts UTF-8 bytes, not characters, so "é" gives a size of 2.
            sizeInBytes = Long.valueOf(sourceContent.length);
         } else {
            error = createTransferError(TransferError.Kind.PROTOCOL, "Content not specified for source text endpoint");
         }
      }
   }

   @Override
   public TransferEndpointState getState() {
      TransferEndpointState state = super.getState();
      // Stays null until an output stream is closed, so state read mid-transfer carries no
      // content.
      state.setContent(targetContent);
      return state;
   }

   @Override
   boolean isReadyForTransfer() {
      return true;
   }

   @Override
   TransferInputStream getInputStream(final MessageDigest digest) {
      // Reached when construction found no content; the error is set again so the failed read is
      // reported.
      if (sourceContent == null) {
         error = createTransferError(TransferError.Kind.PROTOCOL, "Content not specified for source text endpoint");
         return null;
      } else {
         logger.trace("Sending outgoing text: [{}]", new String(sourceContent, StandardCharsets.UTF_8));
         return new TransferInputStream(new ByteArrayInputStream(sourceContent), sizeInBytes, digest, this);
      }
   }

   @Override
   TransferOutputStream getOutputStream(final Long size) {
      final StringWriter writer = new StringWriter();
      final WriterOutputStream stream = new WriterOutputStream(writer, StandardCharsets.UTF_8);
      final MessageDigest digest = TransferUtils.getDigest(checksumAlgorithm);
      return new TransferOutputStream(stream, this, digest) {
         @Override
         public void close() throws IOException {
            // WriterOutputStream may hold decoded characters in its buffer; flushing pushes them
            // into the StringWriter before it is read, and targetContent is set before super.close
            // finishes the transfer.
            stream.flush(); // just in case
            targetContent = writer.toString();
            super.close();
         }
      };
   }
}
