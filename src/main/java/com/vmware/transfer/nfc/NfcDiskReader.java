/*
 * Turns the frames of a GETDISK reply into a disk database and in-order sector reads. The
 * constructor takes the -1 database frame and preloads the first sector frame. getNextSector then
 * copies a sector from the frame in hand, skipping frames whose sectors all lie below the one
 * asked for, and reports sectors in a gap as all zero. The only state is one reused frame buffer
 * and the sector range it holds.
 */
package com.vmware.transfer.nfc;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A disk got through an {@link NfcClient}. The frame after the one in use is read as soon as that
 * one is used up, so the end of the disk's frames has been read once its last sector was asked for.
 */
class NfcDiskReader implements DiskReader {
   private static final int SECTOR_SIZE = 512;
   /**
    * 1 MiB, so one frame holds at most 2048 sectors.
    */
   private static final int MAX_FRAME = 1 << 20;

   private final NfcClient client;
   private final long capacity;
   private final Map<String, String> ddb = new LinkedHashMap<>();
   private final byte[] frame = new byte[MAX_FRAME];
   private int frameLength;
   /**
    * frameStart is the first sector in the frame, and frameEnd is one past its last.
    */
   private long frameStart;
   private long frameEnd;
   private boolean ended;

   NfcDiskReader(NfcClient client, long capacity) throws IOException {
      this.client = client;
      this.capacity = capacity;
      // The database must come first, as a frame numbered -1.
      if (!nextFrame() || frameStart != -1) {
         throw new IOException("Host " + client.getTicket().getHost() + " sent no database of the disk");
      }
      for (String line : new String(frame, 0, frameLength, StandardCharsets.UTF_8).split("\n")) {
         final int eq = line.indexOf('=');
         // Lines without '=' or with an empty key are skipped, and a repeated key keeps its last
         // value.
         if (eq > 0) {
            ddb.put(line.substring(0, eq), line.substring(eq + 1));
         }
      }
      // Preloads the first sector frame, or sets ended when the disk has no non-zero sector.
      nextFrame();
   }

   @Override
   public long getCapacitySectors() {
      return capacity;
   }

   @Override
   public Map<String, String> getDDB() {
      return ddb;
   }

   /** Sectors are asked for in increasing order. */
   @Override
   public boolean getNextSector(long sector, byte[] buf, int offset) throws IOException {
      // Frames lying entirely below the requested sector are read and dropped.
      while (!ended && sector >= frameEnd) {
         nextFrame();
      }
      // A sector before the frame in hand fell in a gap the host left out, so it is all zero.
      if (ended || sector < frameStart) {
         return false;
      }
      // Sector 103 of a frame starting at sector 100 is copied from byte 1536.
      System.arraycopy(frame, (int) (sector - frameStart) * SECTOR_SIZE, buf, offset, SECTOR_SIZE);
      // Reading ahead here lets the end marker be seen as soon as the last sector is taken, so
      // close need not abort.
      if (sector == frameEnd - 1) {
         nextFrame();
      }
      return true;
   }

   /** A disk not read to its end leaves the connection unusable, so the client is then aborted. */
   @Override
   public void close() {
      if (!ended) {
         client.abort();
      }
   }

   /**
    * Reads the next frame: the disk's database (number -1) or whole sectors.
    *
    * @return false at the end of the frames
    */
   private boolean nextFrame() throws IOException {
      final DataInputStream in = client.getInput();
      final int length = in.readInt();
      if (length == 0) {
         ended = true;
         return false;
      }
      // The frame length counts the 8-byte sector number: a length of 4104 carries 4096 bytes,
      // which is 8 sectors.
      frameLength = length - Long.BYTES;
      if (frameLength < 0 || frameLength > MAX_FRAME) {
         throw new IOException("Host " + client.getTicket().getHost() + " sent a bad disk frame of " + length + " bytes");
      }
      frameStart = in.readLong();
      in.readFully(frame, 0, frameLength);
      // A frame starting at sector 100 with 4096 bytes has a frameEnd of 108.
      frameEnd = frameStart + frameLength / SECTOR_SIZE;
      // The -1 database frame is exempt from the whole-sector checks.
      if (frameStart != -1 && (frameStart < 0 || frameLength == 0 || frameLength % SECTOR_SIZE != 0)) {
         throw new IOException("Host " + client.getTicket().getHost() + " sent a bad disk frame at sector " + frameStart);
      }
      return true;
   }
}
