/*
 * Checked exception that carries a message and, through the second constructor, an underlying
 * cause.
 */
package com.vmware.transfer.streamVmdk;

/**
 * Stream optimized VMDK exception
 */
public class VmdkFormatException extends Exception {

   private static final long serialVersionUID = 1L;

   public VmdkFormatException(String message) {
      super(message);
   }

   public VmdkFormatException(String message, Throwable cause) {
      super(message, cause);
   }
}
