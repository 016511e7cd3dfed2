/*
 * Carries an endpoint's failure: a Kind that classifies it, a message, and optional checksum,
 * protocol or thumbprint details.
 */
package com.vmware.transfer;

import lombok.Data;

/**
 * The error of an endpoint.
 */
@Data
public class TransferError {

   public enum Kind {
      IO,
      OTHER,
      CHECKSUM,
      PROTOCOL,
      SSL
   }

   private Kind kind;
   private String message;
   private String expectedChecksum;
   private String actualChecksum;
   private String protocolMessage;
   private String peerSslThumbprint;
}
