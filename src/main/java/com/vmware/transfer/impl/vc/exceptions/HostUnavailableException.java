/*
 * An unchecked exception with a message-only form and a message-and-cause form, so it passes
 * through callers without a throws clause.
 */
package com.vmware.transfer.impl.vc.exceptions;

/**
 * Thrown when no host can serve a copy, so the transfer falls back to streaming.
 */
public class HostUnavailableException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public HostUnavailableException(String message) {
      super(message);
   }

   public HostUnavailableException(String message, Throwable cause) {
      super(message, cause);
   }
}
