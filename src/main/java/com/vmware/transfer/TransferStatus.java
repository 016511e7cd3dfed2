/*
 * Statuses compare by declaration order through Enum.compareTo, so ERROR ranks lowest and DONE
 * highest.
 */
package com.vmware.transfer;

/**
 * The status of an item or endpoint. The declaration order goes from the least to the furthest
 * along, and comparisons of item states rely on it.
 */
public enum TransferStatus {
   ERROR,
   WAITING,
   TRANSFERRING,
   DONE;

   /**
    * Returns this same constant.
    */
   public TransferStatus getEnumValue() {
      return this;
   }
}
