/*
 * Names the content kinds that TransferItem and TransferItemState record in their type field.
 */
package com.vmware.transfer;

/**
 * The kind of content a transfer item carries; null means a plain file.
 */
public enum ItemType {
   SOURCE_OVA,
   TARGET_OVA,
   MANIFEST,
   OVF,
   DISK
}
