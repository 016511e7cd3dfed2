package com.vmware.transfer.nfc;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

/**
 * Writes a virtual disk to a host. Sectors not written stay zero.
 */
public interface DiskWriter extends Closeable {

   /** Sets the disk's database entries, e.g. "ddb.adapterType". */
   void writeDdb(Map<String, String> ddb) throws IOException;

   /** Writes ONE 512-byte sector, taken from buf at offset, at the sector number lba. */
   void writeGrain(long lba, byte[] buf, int offset) throws IOException;

   /** Ends the disk; the file-copy client's close then stores it. */
   void finalizeWrite() throws IOException;
}
