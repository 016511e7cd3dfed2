/*
 * Contract for pulling a disk's sectors from a host; NfcDiskReader implements it over an NfcClient
 * connection, and callers close it when done.
 */
package com.vmware.transfer.nfc;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

/**
 * Reads a virtual disk from a host, sector by sector (512 bytes each), in order.
 */
public interface DiskReader extends Closeable {

   /**
    * The capacity in 512-byte sectors; 2097152 sectors make 1 GiB.
    */
   long getCapacitySectors() throws IOException;

   /** @return the disk's database entries, e.g. "ddb.adapterType" */
   Map<String, String> getDDB() throws IOException;

   /**
    * Reads the sector into buf at offset.
    *
    * @return false when the sector is all zeroes, in which case buf may be left as it was
    */
   boolean getNextSector(long sector, byte[] buf, int offset) throws IOException;
}
