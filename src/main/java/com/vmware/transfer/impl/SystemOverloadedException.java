/*
 * An unchecked exception that carries a cause, so it passes through methods without declaring it.
 */
package com.vmware.transfer.impl;

/**
 * Thrown when a transfer cannot start because the system is busy; the item is retried later.
 */
public class SystemOverloadedException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public SystemOverloadedException(String message, Throwable cause) {
      super(message, cause);
   }
}
