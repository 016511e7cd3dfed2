/*
 * An unchecked exception with a message and an optional cause, so it can be thrown without a
 * throws clause.
 */
package com.vmware.transfer.impl;

public class CopyUnavailableException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public CopyUnavailableException(String message) {
      super(message);
   }

   public CopyUnavailableException(String message, Throwable cause) {
      super(message, cause);
   }
}
