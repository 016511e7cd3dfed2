// Stand-in for one connection to a host's file-copy (NFC) server. It serves the protocol of the
// service's own client (com.vmware.transfer.nfc.NfcClient) on the files of the datastore that the
// connection's ticket is for:
//   client "NFC1 <ticket session id>"          server "OK"
//   client "PUT <size or 0> <[ds] path>"       server "READY", then the client sends frames (a
//                                              4-byte length and that many bytes) ended by a
//                                              length of 0, and the server answers "DONE <bytes>"
//   client "GET <[ds] path>"                   server "SIZE <n>" and n bytes
//   client "PUTDISK <capacity sectors> <format> <adapter type> <[ds] path>"
//                                              server "READY", then the client sends disk frames
//                                              ended by a length of 0, and the server answers
//                                              "DONE <frames>"
//   client "GETDISK <[ds] path>"               server "DISK <capacity sectors>" and disk frames
//                                              ended by a length of 0
//   client "QUIT"                              server stores the files put, answers "OK", closes
// A disk frame is a 4-byte length, an 8-byte sector number and data: the number -1 marks the disk's
// database as "key=value" lines, which comes first; other frames hold whole sectors from their
// number on. GETDISK leaves out the all-zero sectors. A disk is kept as a StandInDiskFile.
// A failure is answered with "ERR <text>"; the server then stops sending and reads until the client
// closes. Files put on a connection that ends without QUIT are dropped.
package com.vmware.vsphere.vcde.vspheremgmt.standin;

import com.vmware.vim.binding.vim.fault.VimFault;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves one client connection on an executor thread. The hello line uses up a ticket and so fixes
 * the datastore for the rest of the connection. Each later command reads or writes files of that
 * datastore, and files put are held as part files until QUIT stores them all in the order they
 * were put. Any refusal ends the connection after one ERR line.
 */
class StandInNfcConnection implements Runnable {

   private static final Logger logger = LoggerFactory.getLogger(StandInNfcConnection.class);

   private static final int SOCKET_TIMEOUT_MS = (int) TimeUnit.MINUTES.toMillis(10);
   private static final int MAX_FRAME = 1 << 20;
   private static final int MAX_LINE = 1 << 16;

   private final ManagementServerStandIn server;
   private final StandInHost host;
   private final Socket socket;
   /** Target file by temporary file, for the files put and not stored yet. */
   private final Map<File, File> pending = new LinkedHashMap<>();
   private DataInputStream in;
   private DataOutputStream out;
   private String datastoreName;

   /** A failure that is reported to the client. */
   private static class RefusedException extends Exception {
      private static final long serialVersionUID = 1L;

      RefusedException(final String message) {
         super(message);
      }
   }

   StandInNfcConnection(final ManagementServerStandIn server, final StandInHost host, final Socket socket) {
      this.server = server;
      this.host = host;
      this.socket = socket;
   }

   @Override
   public void run() {
      try {
         socket.setSoTimeout(SOCKET_TIMEOUT_MS);
         in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
         out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
         serve();
      } catch (RefusedException e) {
         logger.info("File-copy server of {}: {}", host.getAddress(), e.getMessage());
         refuse(e.getMessage());
      } catch (IOException e) {
         logger.debug("File-copy connection to {} ended: {}", host.getAddress(), e.toString());
      } finally {
         for (File temp : pending.keySet()) {
            temp.delete();
         }
         try {
            socket.close();
         } catch (IOException e) {
            logger.debug("Closing a file-copy connection", e);
         }
      }
   }

   private void serve() throws IOException, RefusedException {
      final String hello = readLine();
      if (hello == null) {
         return;
      }
      if (!hello.startsWith("NFC1 ")) {
         throw new RefusedException("Not a file-copy client: " + hello);
      }
      datastoreName = host.takeTicket(hello.substring(5).trim());
      if (datastoreName == null) {
         throw new RefusedException("The ticket is not valid on host " + host.getAddress());
      }
      reply("OK");
      while (true) {
         final String line = readLine();
         if (line == null) {
            return;
         }
         final int space = line.indexOf(' ');
         final String verb = space < 0 ? line : line.substring(0, space);
         final String args = space < 0 ? "" : line.substring(space + 1);
         switch (verb) {
            case "PUT":
               final int sizeEnd = args.indexOf(' ');
               if (sizeEnd < 0) {
                  throw new RefusedException("Bad request: " + line);
               }
               try {
                  put(Long.parseLong(args.substring(0, sizeEnd)), args.substring(sizeEnd + 1));
               } catch (NumberFormatException e) {
                  throw new RefusedException("Bad request: " + line);
               }
               break;
            case "GET":
               get(args);
               break;
            case "PUTDISK":
               final String[] fields = args.split(" ", 4);
               try {
                  putDisk(new StandInDiskFile(Long.parseLong(fields[0]), fields[1], fields[2], Map.of()), fields[3]);
               } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                  throw new RefusedException("Bad request: " + line);
               }
               break;
            case "GETDISK":
               getDisk(args);
               break;
            case "QUIT":
               commit();
               reply("OK");
               return;
            default:
               throw new RefusedException("Unsupported operation " + verb);
         }
      }
   }

   /** @return the temporary file that QUIT stores at the path */
   private File startPut(final String path) throws RefusedException {
      final File target = file(path);
      final File dir = target.getParentFile();
      if (!dir.mkdirs() && !dir.isDirectory()) {
         throw new RefusedException("Cannot make the folder of " + path);
      }
      final File temp = ManagementServerStandIn.partFile(target);
      pending.put(temp, target);
      return temp;
   }

   private void put(final long size, final String path) throws IOException, RefusedException {
      final File temp = startPut(path);
      final OutputStream file;
      try {
         file = new FileOutputStream(temp);
      } catch (IOException e) {
         throw cannotWrite(path, e);
      }
      reply("READY");
      long count = 0;
      try {
         final byte[] buffer = new byte[MAX_FRAME];
         for (int length = in.readInt(); length != 0; length = in.readInt()) {
            if (length < 0 || length > MAX_FRAME) {
               throw new RefusedException("Bad data frame of " + length + " bytes");
            }
            in.readFully(buffer, 0, length);
            try {
               file.write(buffer, 0, length);
            } catch (IOException e) {
               throw cannotWrite(path, e);
            }
            count += length;
         }
         try {
            file.close();
         } catch (IOException e) {
            throw cannotWrite(path, e);
         }
      } finally {
         file.close();
      }
      if (size > 0 && count != size) {
         throw new RefusedException("Received " + count + " bytes of " + path + " instead of " + size);
      }
      reply("DONE " + count);
   }

   private void get(final String path) throws IOException, RefusedException {
      final File file = file(path);
      final InputStream data;
      try {
         data = new FileInputStream(file);
      } catch (IOException e) {
         throw new RefusedException("File not found: " + path);
      }
      try {
         long left = file.length();
         reply("SIZE " + left);
         final byte[] buffer = new byte[65536];
         while (left > 0) {
            final int n = data.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (n < 0) {
               throw new EOFException(path + " became shorter while it was read");
            }
            out.write(buffer, 0, n);
            left -= n;
         }
         out.flush();
      } finally {
         data.close();
      }
   }

   private void putDisk(final StandInDiskFile request, final String path) throws IOException, RefusedException {
      if (request.capacity < 0) {
         throw new RefusedException("Bad capacity " + request.capacity + " of " + path);
      }
      final File temp = startPut(path);
      final RandomAccessFile file;
      try {
         file = new RandomAccessFile(temp, "rw");
      } catch (IOException e) {
         throw cannotWrite(path, e);
      }
      try {
         reply("READY");
         long dataOffset = -1;
         long frames = 0;
         final byte[] buffer = new byte[MAX_FRAME];
         for (int length = in.readInt(); length != 0; length = in.readInt()) {
            final int dataLength = length - Long.BYTES;
            if (dataLength < 0 || dataLength > MAX_FRAME) {
               throw new RefusedException("Bad disk frame of " + length + " bytes");
            }
            final long start = in.readLong();
            in.readFully(buffer, 0, dataLength);
            if (start == -1 && dataOffset >= 0) {
               throw new RefusedException("The database of " + path + " comes after its sectors");
            }
            if (start != -1 && (start < 0 || dataLength % StandInDiskFile.SECTOR_SIZE != 0
                  || start + dataLength / StandInDiskFile.SECTOR_SIZE > request.capacity)) {
               throw new RefusedException("Bad sectors from " + start + " (" + dataLength + " bytes) of " + path
                     + " with a capacity of " + request.capacity + " sectors");
            }
            try {
               if (dataOffset < 0) {
                  dataOffset = writeHeader(file, start != -1 ? request : new StandInDiskFile(request.capacity,
                        request.format, request.adapterType,
                        StandInDiskFile.parseDdb(new String(buffer, 0, dataLength, StandardCharsets.UTF_8))));
               }
               if (start != -1) {
                  file.seek(dataOffset + start * StandInDiskFile.SECTOR_SIZE);
                  file.write(buffer, 0, dataLength);
               }
            } catch (IOException e) {
               throw cannotWrite(path, e);
            }
            frames++;
         }
         try {
            if (dataOffset < 0) {
               dataOffset = writeHeader(file, request);
            }
            file.setLength(dataOffset + request.capacity * StandInDiskFile.SECTOR_SIZE);
            file.close();
         } catch (IOException e) {
            throw cannotWrite(path, e);
         }
         reply("DONE " + frames);
      } finally {
         file.close();
      }
   }

   /**
    * Writes the disk's header at the start of the file.
    *
    * @return the offset of sector 0
    */
   private static long writeHeader(final RandomAccessFile file, final StandInDiskFile disk) throws IOException {
      final byte[] header = disk.header();
      file.write(header);
      return header.length;
   }

   private void getDisk(final String path) throws IOException, RefusedException {
      final InputStream data;
      final StandInDiskFile disk;
      try {
         data = new BufferedInputStream(new FileInputStream(file(path)));
      } catch (IOException e) {
         throw new RefusedException("File not found: " + path);
      }
      try {
         try {
            disk = StandInDiskFile.read(data);
         } catch (IOException e) {
            throw new RefusedException(path + ": " + e.getMessage());
         }
         reply("DISK " + disk.capacity);
         final byte[] ddb = StandInDiskFile.ddbText(disk.ddb).getBytes(StandardCharsets.UTF_8);
         sendDiskFrame(-1, ddb, ddb.length);
         final int sectorSize = StandInDiskFile.SECTOR_SIZE;
         final byte[] zero = new byte[sectorSize];
         final byte[] run = new byte[128 * sectorSize];
         long runStart = 0;
         int runLength = 0;
         for (long sector = 0; sector < disk.capacity; sector++) {
            final int offset = runLength * sectorSize;
            Arrays.fill(run, offset + data.readNBytes(run, offset, sectorSize), offset + sectorSize, (byte) 0);
            if (Arrays.equals(run, offset, offset + sectorSize, zero, 0, sectorSize)) {
               if (runLength > 0) {
                  sendDiskFrame(runStart, run, offset);
                  runLength = 0;
               }
            } else {
               if (runLength == 0) {
                  runStart = sector;
               }
               if (++runLength == 128) {
                  sendDiskFrame(runStart, run, runLength * sectorSize);
                  runLength = 0;
               }
            }
         }
         if (runLength > 0) {
            sendDiskFrame(runStart, run, runLength * sectorSize);
         }
         out.writeInt(0);
         out.flush();
      } finally {
         data.close();
      }
   }

   private void sendDiskFrame(final long start, final byte[] data, final int length) throws IOException {
      out.writeInt(Long.BYTES + length);
      out.writeLong(start);
      out.write(data, 0, length);
   }

   private void commit() throws RefusedException {
      for (Map.Entry<File, File> entry : pending.entrySet()) {
         try {
            ManagementServerStandIn.store(entry.getKey(), entry.getValue());
         } catch (IOException e) {
            throw new RefusedException("Cannot store " + entry.getValue().getName() + ": " + e.getMessage());
         }
      }
      pending.clear();
   }

   private static RefusedException cannotWrite(final String path, final IOException e) {
      return new RefusedException("Cannot write " + path + ": " + e.getMessage());
   }

   /** @return the local file of a path of the ticket's datastore */
   private File file(final String path) throws RefusedException {
      try {
         return server.getDatastore(datastoreName).fileOfDatastorePath(path);
      } catch (VimFault e) {
         throw new RefusedException(e.getMessage());
      }
   }

   /** Sends the error, then reads until the client closes, so that the client gets to read it. */
   private void refuse(final String message) {
      try {
         reply("ERR " + message.replace('\n', ' '));
         socket.shutdownOutput();
         final byte[] sink = new byte[65536];
         while (in.read(sink) >= 0) {
            // drop what the client still sends
         }
      } catch (IOException e) {
         logger.debug("Reporting an error to a file-copy client: {}", e.toString());
      }
   }

   private void reply(final String line) throws IOException {
      out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
      out.flush();
   }

   /** @return the next line without its end, or null at the end of the stream */
   private String readLine() throws IOException, RefusedException {
      final ByteArrayOutputStream line = new ByteArrayOutputStream();
      for (int b = in.read(); b != '\n'; b = in.read()) {
         if (b < 0) {
            if (line.size() == 0) {
               return null;
            }
            throw new EOFException("The connection ended within a line");
         }
         if (line.size() == MAX_LINE) {
            throw new RefusedException("Line too long");
         }
         line.write(b);
      }
      return line.toString(StandardCharsets.UTF_8);
   }
}
