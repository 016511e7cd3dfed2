/*
 * Collects written bytes in a 64 KiB buffer and sends each full buffer as one frame through
 * writeFrame; close sends the remainder and calls endData, which waits for DONE.
 */
package com.vmware.transfer.nfc;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The data of a file put through an {@link NfcClient}. Closing it ends the file's data; closing the
 * client stores the file.
 */
public class NfcFileOutputStream extends OutputStream {
   private final NfcClient client;
   private final byte[] buffer = new byte[65536];
   private int count;
   private boolean closed;

   NfcFileOutputStream(NfcClient client) {
      this.client = client;
   }

   @Override
   public void write(int b) throws IOException {
      // A full buffer is sent only when another byte arrives, so close sends the last part.
      if (count == buffer.length) {
         sendBuffer();
      }
      buffer[count++] = (byte) b;
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException {
      while (len > 0) {
         if (count == buffer.length) {
            sendBuffer();
         }
         // With 65000 bytes buffered, writing 1000 more copies 536, sends a 65536-byte frame, then
         // copies the other 464.
         final int n = Math.min(len, buffer.length - count);
         System.arraycopy(b, off, buffer, count, n);
         count += n;
         off += n;
         len -= n;
      }
   }

   /**
    * Ends the file's data and waits until the host has it all.
    */
   @Override
   public void close() throws IOException {
      if (!closed) {
         // Set first, so a close that fails is not repeated.
         closed = true;
         sendBuffer();
         client.endData();
      }
   }

   private void sendBuffer() throws IOException {
      // Skipping an empty buffer matters, because a frame of length 0 would end the file's data.
      if (count > 0) {
         client.writeFrame(buffer, 0, count);
         count = 0;
      }
   }
}
