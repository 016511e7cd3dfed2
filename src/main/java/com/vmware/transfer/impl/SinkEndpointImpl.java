/*
 * Write-only endpoint: reading yields no stream, and every write goes to an output stream that
 * discards its bytes, wrapped in a TransferOutputStream bound to this endpoint.
 */
package com.vmware.transfer.impl;

import com.vmware.transfer.TransferEndpoint;

import java.security.MessageDigest;

import org.apache.commons.io.output.NullOutputStream;

/**
 * Endpoint that discards all content written to it
 */
public class SinkEndpointImpl extends TransferEndpointImpl {

   public SinkEndpointImpl(TransferEndpoint endpoint, TransferItemImpl item) {
      super(endpoint, item);
   }

   /**
    * Always ready, since discarding needs no pending request or data.
    */
   @Override
   boolean isReadyForTransfer() {
      return true;
   }

   /**
    * Can't read content from a sink
    */
   @Override
   TransferInputStream getInputStream(MessageDigest digest) {
      return null;
   }

   @Override
   TransferOutputStream getOutputStream(final Long size) {
      return new TransferOutputStream(NullOutputStream.NULL_OUTPUT_STREAM, this);
   }
}
