package com.vmware.transfer.impl.vc.exceptions;

/**
 * Thrown when NFC copy attempt to on hosts are busy with other NFC operations.
 * Unchecked, so it can cross call sites without being declared.
 */
public class HostsAreBusyException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public HostsAreBusyException(String message) {
      super(message);
   }

   public HostsAreBusyException(String message, Throwable cause) {
      super(message, cause);
   }
}
