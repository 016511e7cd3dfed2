/*
 * Runs the client side of one file-copy connection: the constructor connects and presents the
 * ticket, and each request writes a line and checks the reply with expect. The returned
 * NfcFileOutputStream, NfcFileInputStream, NfcDiskWriter and NfcDiskReader all use this client's
 * socket through writeFrame, endData and getInput. Only one of them may therefore be in use at a
 * time, and each must be finished before the next request, or its leftover bytes are read as the
 * next reply. Every put that endData confirms sets uncommitted, which turns a failed QUIT in close
 * into an exception; abort drops the socket and marks the client closed.
 */
package com.vmware.transfer.nfc;

import com.vmware.transfer.TransferItem;
import com.vmware.vim.binding.vim.HostServiceTicket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of a host's file-copy (NFC) server, on one connection opened with a ticket of the host.
 * <p>
 * The protocol is line based (UTF-8 lines ended by "\n"):
 * <pre>
 *   client "NFC1 &lt;ticket session id&gt;"        server "OK"
 *   client "PUT &lt;size or 0&gt; &lt;[ds] path&gt;"     server "READY"; the client sends frames, each a
 *                                          4-byte big-endian length and that many bytes, ended by
 *                                          a length of 0; the server answers "DONE &lt;bytes&gt;"
 *   client "GET &lt;[ds] path&gt;"                 server "SIZE &lt;n&gt;" and n bytes
 *   client "PUTDISK &lt;capacity sectors&gt; &lt;format&gt; &lt;adapter type&gt; &lt;[ds] path&gt;"
 *                                          server "READY"; the client sends disk frames ended by a
 *                                          length of 0; the server answers "DONE &lt;frames&gt;"
 *   client "GETDISK &lt;[ds] path&gt;"             server "DISK &lt;capacity sectors&gt;" and disk frames
 *                                          ended by a length of 0
 *   client "QUIT"                          server stores the files put, answers "OK" and closes
 * </pre>
 * A disk frame starts with an 8-byte big-endian sector number. The first frame of a disk has the
 * number -1 and holds the disk's database as UTF-8 "key=value" lines; each other frame holds whole
 * sectors from its number on. GETDISK sends them in increasing order and leaves out the all-zero
 * sectors.
 * <p>
 * A failure is answered with "ERR &lt;text&gt;", after which the server sends nothing more and reads
 * until the client closes. Files put on a connection that ends without QUIT are dropped.
 */
public class NfcClient {
   private static final Logger logger = LoggerFactory.getLogger(NfcClient.class);

   /**
    * The trailing space is part of the prefix, so "ERR no space" yields the text "no space".
    */
   private static final String ERROR_PREFIX = "ERR ";
   /**
    * Caps a reply line at 65536 bytes, so a host that never sends a newline cannot make readLine
    * buffer without bound.
    */
   private static final int MAX_LINE = 1 << 16;

   private final HostServiceTicket ticket;
   private final int eagerDiskWriteTimeoutMs;
   private final Socket socket;
   private final DataInputStream in;
   private final DataOutputStream out;
   /**
    * Set by readLine from any ERR line and read by readNfcErrorIfReceived; it is volatile so that
    * a read from another thread sees the latest error.
    */
   private volatile String receivedError;
   /**
    * True once any put has been confirmed with DONE; close then throws if QUIT fails, because
    * those files are not stored without it.
    */
   private boolean uncommitted;
   /**
    * Set by abort, which close also calls, so QUIT is sent at most once.
    */
   private boolean closed;

   /**
    * Connects to the ticket's host and presents the ticket.
    *
    * @param socketTimeoutMs         timeout of the connection and of each read
    * @param eagerDiskWriteTimeoutMs time a host may take to zero an eager-zeroed disk
    */
   public NfcClient(HostServiceTicket ticket, int socketTimeoutMs, int eagerDiskWriteTimeoutMs) throws IOException {
      this.ticket = ticket;
      this.eagerDiskWriteTimeoutMs = eagerDiskWriteTimeoutMs;
      // The socket is created unconnected so that connect can take the timeout.
      this.socket = new Socket();
      try {
         socket.connect(new InetSocketAddress(ticket.getHost(), ticket.getPort()), socketTimeoutMs);
         // The read timeout for every later read; endData changes it only for its wait and then
         // restores it.
         socket.setSoTimeout(socketTimeoutMs);
         in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
         out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
         expect(request("NFC1 " + ticket.getSessionId()), "OK");
      } catch (IOException e) {
         // Closes the socket here, because the caller never receives an object it could close.
         abort();
         throw e;
      }
   }

   public HostServiceTicket getTicket() {
      return ticket;
   }

   /**
    * Starts writing a file; the file is stored when this client is closed.
    *
    * @param path datastore path, e.g. "[ds1] dir/a.bin"
    * @param size the file's size, or 0 when not known
    */
   public NfcFileOutputStream putFile(String path, long size) throws IOException {
      // For example "PUT 0 [ds1] dir/a.bin" when the size is not known; the host must answer READY
      // before any frame is sent.
      expect(request("PUT " + size + " " + path), "READY");
      return new NfcFileOutputStream(this);
   }

   /**
    * @param path datastore path, e.g. "[ds1] dir/a.bin"
    */
   public NfcFileInputStream getFile(String path) throws IOException {
      // A reply of "SIZE 42" gives a stream that yields exactly 42 bytes and then ends.
      return new NfcFileInputStream(this, requestNumber("GET " + path, "SIZE"));
   }

   /**
    * Starts writing a virtual disk.
    *
    * @param adapterType     the disk's adapter type, e.g. "lsilogic"
    * @param diskFormat      the format the disk takes on the datastore
    * @param capacitySectors the disk's capacity in 512-byte sectors
    */
   public DiskWriter putDisk(String path, String adapterType, TransferItem.DiskFormat diskFormat,
                             long capacitySectors) throws IOException {
      expect(request("PUTDISK " + capacitySectors + " " + diskFormat + " " + adapterType + " " + path), "READY");
      // The read timeout now in force; a value of 0 means no timeout and is passed on unchanged.
      final int timeout = socket.getSoTimeout();
      // Only eager-zeroed disks get extra time for the final DONE: with a 60000 ms timeout and
      // 300000 ms of eager time, the writer waits 360000 ms.
      return new NfcDiskWriter(this, timeout > 0 && diskFormat == TransferItem.DiskFormat.EAGER_ZEROED_THICK
            ? timeout + eagerDiskWriteTimeoutMs : timeout);
   }

   /**
    * @param path datastore path of a disk, e.g. "[ds1] dir/a.vmdk"
    */
   public DiskReader getDisk(String path) throws IOException {
      // A reply of "DISK 2097152" gives a reader of a 2097152-sector disk, which reads the
      // database frame first.
      return new NfcDiskReader(this, requestNumber("GETDISK " + path, "DISK"));
   }

   /**
    * Ends the connection, storing the files put on it.
    *
    * @throws UncheckedIOException when the host cannot store a file that was put
    */
   public void close() {
      // A second close, or a close after abort, does nothing.
      if (closed) {
         return;
      }
      String failure = null;
      try {
         expect(request("QUIT"), "OK");
      } catch (IOException e) {
         failure = e.getMessage();
      } finally {
         // The socket is closed whether or not QUIT succeeded.
         abort();
      }
      if (failure != null) {
         // With no confirmed put nothing is lost, so the failure is only logged.
         if (uncommitted) {
            throw new UncheckedIOException(new IOException("The files put were not stored: " + failure));
         }
         logger.debug("Closing the connection to host {}: {}", ticket.getHost(), failure);
      }
   }

   /** Drops the connection; files put on it are not stored. */
   public void abort() {
      closed = true;
      try {
         socket.close();
      } catch (IOException e) {
         logger.debug("Closing the connection to host {}", ticket.getHost(), e);
      }
   }

   /**
    * @return the text of the error that the host sent, or null when it sent none
    */
   public String readNfcErrorIfReceived() {
      // Once an error is known it is returned without reading again, and a closed socket is not
      // touched.
      if (receivedError == null && !socket.isClosed()) {
         try {
            // Reads only when bytes are already waiting, so a silent host does not make the call
            // wait.
            if (in.available() > 0) {
               readLine();
            }
         } catch (IOException e) {
            // A read failure is logged rather than thrown, and the error known so far is returned.
            logger.debug("Reading an error of host {}: {}", ticket.getHost(), e.toString());
         }
      }
      return receivedError;
   }

   /**
    * Readers of a reply's payload use this same stream, positioned just after the reply line this
    * client consumed.
    */
   DataInputStream getInput() {
      return in;
   }

   /**
    * Sends a frame of file data.
    *
    * @throws IOException with the host's error text when the host has refused the data
    */
   void writeFrame(byte[] buf, int off, int len) throws IOException {
      // During a put the host sends nothing unless it has failed, so any waiting byte means a
      // reply arrived early; it is read and turned into an exception instead of more data being
      // written.
      if (in.available() > 0) {
         final String reply = readLine();
         throw receivedError != null ? new IOException(receivedError) : unexpected(reply);
      }
      // A frame is its length followed by its bytes; the buffered output is flushed later, when it
      // fills or when endData calls request.
      out.writeInt(len);
      out.write(buf, off, len);
   }

   /** Ends the data of a file put, then waits for the host to confirm it. */
   void endData() throws IOException {
      endData(socket.getSoTimeout());
   }

   /** Ends the data of a file put, then waits at most readTimeoutMs for the host to confirm it. */
   void endData(int readTimeoutMs) throws IOException {
      // Saved so the normal read timeout can be restored after the wait.
      final int timeout = socket.getSoTimeout();
      // A length of 0 ends the data, which is why the output streams never send an empty frame.
      out.writeInt(0);
      socket.setSoTimeout(readTimeoutMs);
      try {
         // request(null) sends no line; it flushes the frames and the end marker, then reads DONE.
         expect(request(null), "DONE");
      } finally {
         socket.setSoTimeout(timeout);
      }
      // Set only after DONE, so a put that the host refused does not make close throw.
      uncommitted = true;
   }

   /** Sends the line, if any, and reads the answer. */
   private String request(String line) throws IOException {
      if (line != null) {
         out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
      }
      // Flushing even when line is null pushes out any frames still buffered.
      out.flush();
      final String reply = readLine();
      // A null reply means the host closed the connection before sending any byte of a reply.
      if (reply == null) {
         throw new EOFException("Host " + ticket.getHost() + " closed the connection");
      }
      return reply;
   }

   /**
    * Sends the line and reads an answer that is the word and a number.
    *
    * @return the number
    */
   private long requestNumber(String line, String word) throws IOException {
      final String reply = expect(request(line), word);
      try {
         // From "SIZE 42", the text after the word and its space is parsed as 42.
         return Long.parseLong(reply.substring(word.length() + 1));
      } catch (RuntimeException e) {
         throw unexpected(reply);
      }
   }

   /**
    * @return the reply when it starts with the word
    * @throws IOException with the host's error text otherwise
    */
   private String expect(String reply, String word) throws IOException {
      // The word must stand alone or be followed by a space: "DONE 1024" matches DONE, but "OKAY"
      // does not match OK.
      if (reply.equals(word) || reply.startsWith(word + " ")) {
         return reply;
      }
      // An ERR reply becomes an IOException with the host's text; readLine has already recorded it
      // in receivedError.
      if (reply.startsWith(ERROR_PREFIX)) {
         throw new IOException(reply.substring(ERROR_PREFIX.length()));
      }
      throw unexpected(reply);
   }

   private IOException unexpected(String reply) {
      return new IOException("Unexpected answer of host " + ticket.getHost() + ": " + reply);
   }

   /** @return the next line, or null at the end of the stream; an error line is kept */
   private String readLine() throws IOException {
      final ByteArrayOutputStream line = new ByteArrayOutputStream();
      // Reads one byte at a time from the buffered stream so that nothing past the newline is
      // consumed, leaving any payload that follows for the users of getInput.
      for (int b = in.read(); b != '\n'; b = in.read()) {
         // End of stream before any byte means the host closed between replies; end of stream
         // within a line is an error.
         if (b < 0) {
            if (line.size() == 0) {
               return null;
            }
            throw new EOFException("Host " + ticket.getHost() + " closed the connection within a line");
         }
         // A line of exactly 65536 bytes is accepted, but one more byte before the newline fails.
         if (line.size() == MAX_LINE) {
            throw new IOException("Host " + ticket.getHost() + " sent a line too long");
         }
         line.write(b);
      }
      // Decoding only after the whole line is collected keeps multibyte UTF-8 characters whole; a
      // carriage return, if sent, stays in the text.
      final String text = line.toString(StandardCharsets.UTF_8);
      if (text.startsWith(ERROR_PREFIX)) {
         receivedError = text.substring(ERROR_PREFIX.length());
      }
      return text;
   }
}
