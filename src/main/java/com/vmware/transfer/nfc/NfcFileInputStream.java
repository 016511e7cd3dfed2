/*
 * Reads the payload of a GET reply straight from the client's input, counting down the size from
 * the SIZE line so that reading stops at the file's end and never consumes the next reply.
 */
package com.vmware.transfer.nfc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The data of a file got through an {@link NfcClient}; it ends after the file's size.
 */
public class NfcFileInputStream extends InputStream {
   private final NfcClient client;
   private final long size;
   private long remaining;

   NfcFileInputStream(NfcClient client, long size) {
      this.client = client;
      this.size = size;
      this.remaining = size;
   }

   @Override
   public int read() throws IOException {
      if (remaining == 0) {
         return -1;
      }
      final int b = client.getInput().read();
      if (b < 0) {
         throw truncated();
      }
      remaining--;
      return b;
   }

   @Override
   public int read(byte[] b, int off, int len) throws IOException {
      if (remaining == 0) {
         return -1;
      }
      // A len of 0 returns 0, as the InputStream contract requires.
      if (len == 0) {
         return 0;
      }
      // Asks for at most the bytes left: with 10 remaining and a len of 4096, only 10 are read.
      final int n = client.getInput().read(b, off, (int) Math.min(len, remaining));
      if (n < 0) {
         throw truncated();
      }
      remaining -= n;
      return n;
   }

   /**
    * A file not read to its end leaves the connection unusable, so the client is then aborted.
    */
   @Override
   public void close() {
      // Any unread bytes would otherwise be taken as the next reply.
      if (remaining > 0) {
         client.abort();
      }
   }

   private EOFException truncated() {
      return new EOFException("The host closed the connection after " + (size - remaining) + " of " + size + " bytes");
   }
}
