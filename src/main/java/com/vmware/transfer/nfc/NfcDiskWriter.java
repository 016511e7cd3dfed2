/*
 * Builds PUTDISK frames. The database goes first as a -1 frame, either written by writeDdb or sent
 * empty by sendRun. writeGrain then gathers consecutive sectors in one buffer and sends them as a
 * frame when the run breaks or fills, and finalizeWrite sends the last run and waits for DONE.
 */
package com.vmware.transfer.nfc;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A disk put through an {@link NfcClient}: runs of consecutive sectors are sent as one frame.
 */
class NfcDiskWriter implements DiskWriter {
   private static final int SECTOR_SIZE = 512;
   /**
    * 128 sectors make 64 KiB per frame, plus 8 bytes for the sector number.
    */
   private static final int MAX_RUN = 128;

   private final NfcClient client;
   private final int endTimeoutMs;
   private final byte[] frame = new byte[Long.BYTES + MAX_RUN * SECTOR_SIZE];
   private long runStart;
   private int runLength;
   private boolean ddbSent;
   private boolean finalized;

   /**
    * @param endTimeoutMs time the host may take to confirm the disk once it has all of it
    */
   NfcDiskWriter(NfcClient client, int endTimeoutMs) {
      this.client = client;
      this.endTimeoutMs = endTimeoutMs;
   }

   @Override
   public void writeDdb(Map<String, String> ddb) throws IOException {
      if (ddbSent) {
         throw new IOException("The disk's database goes before its sectors, once");
      }
      final StringBuilder text = new StringBuilder();
      for (Map.Entry<String, String> entry : ddb.entrySet()) {
         text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
      }
      final byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
      // The sector number -1 marks the database frame.
      final byte[] ddbFrame = ByteBuffer.allocate(Long.BYTES + bytes.length).putLong(-1L).put(bytes).array();
      client.writeFrame(ddbFrame, 0, ddbFrame.length);
      ddbSent = true;
   }

   @Override
   public void writeGrain(long lba, byte[] buf, int offset) throws IOException {
      // Writing sectors 10, 11, 12 and then 20 sends one frame for 10 to 12 when 20 arrives; a
      // full run of 128 is also sent.
      if (runLength > 0 && (lba != runStart + runLength || runLength == MAX_RUN)) {
         sendRun();
      }
      if (runLength == 0) {
         runStart = lba;
      }
      System.arraycopy(buf, offset, frame, Long.BYTES + runLength * SECTOR_SIZE, SECTOR_SIZE);
      runLength++;
   }

   @Override
   public void finalizeWrite() throws IOException {
      sendRun();
      // Uses the longer timeout that putDisk chose for eager-zeroed disks.
      client.endData(endTimeoutMs);
      finalized = true;
   }

   /** A disk not finalized leaves the connection unusable, so the client is then aborted. */
   @Override
   public void close() {
      if (!finalized) {
         client.abort();
      }
   }

   private void sendRun() throws IOException {
      // Makes sure the database frame precedes every sector frame, even when writeDdb was never
      // called.
      if (!ddbSent) {
         writeDdb(Map.of());
      }
      if (runLength > 0) {
         // Writes runStart big-endian into the frame's first 8 bytes, ahead of the copied sectors.
         ByteBuffer.wrap(frame).putLong(runStart);
         client.writeFrame(frame, 0, Long.BYTES + runLength * SECTOR_SIZE);
         runLength = 0;
      }
   }
}
