// Stand-in for a host of the management server: its state and version, the datastores it mounts,
// and its file-copy (NFC) server on a loopback address, which accepts the tickets given for it.
package com.vmware.vsphere.vcde.vspheremgmt.standin;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.HostServiceTicket;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps each ticket in memory, and a ticket is used up by the first connection that presents it to
 * this host's own file-copy server. The host's config reports only the product version and its
 * summary only the SSL thumbprint, far less than a vSphere host returns.
 */
public class StandInHost implements HostSystem {

   private static final Logger logger = LoggerFactory.getLogger(StandInHost.class);

   private final ManagementServerStandIn server;
   private final ManagedObjectReference ref;
   private final String address;
   private final String version;
   private final Set<String> datastores;
   private final RuntimeInfo runtime;
   private final String sslThumbprint;
   /** Datastore name by the session id of each ticket not used yet. */
   private final Map<String, String> tickets = new ConcurrentHashMap<>();
   private volatile ServerSocket serverSocket;

   StandInHost(final ManagementServerStandIn server, final ManagedObjectReference ref, final String address,
               final String version, final Set<String> datastores, final RuntimeInfo runtime) {
      this.server = server;
      this.ref = ref;
      this.address = address;
      this.version = version;
      this.datastores = datastores;
      this.runtime = runtime;
      this.sslThumbprint = ManagementServerStandIn.thumbprint("host:" + address);
   }

   /** Starts the file-copy server on the host's address; port 0 takes any free port. */
   public synchronized void start(final int port) throws IOException {
      final ServerSocket socket = new ServerSocket();
      socket.bind(new InetSocketAddress(InetAddress.getByName(address), port));
      serverSocket = socket;
      final Thread acceptor = new Thread(() -> accept(socket), "mgmt-standin-nfc-" + address);
      acceptor.setDaemon(true);
      acceptor.start();
   }

   /** Stops the file-copy server; connections already open go on. */
   public synchronized void stop() {
      if (serverSocket != null) {
         try {
            serverSocket.close();
         } catch (IOException e) {
            logger.debug("Closing the file-copy server of {}", address, e);
         }
         serverSocket = null;
      }
   }

   private void accept(final ServerSocket socket) {
      while (!socket.isClosed()) {
         try {
            final Socket connection = socket.accept();
            server.getExecutor().execute(new StandInNfcConnection(server, this, connection));
         } catch (IOException e) {
            if (!socket.isClosed()) {
               logger.warn("File-copy server of {} cannot accept a connection", address, e);
            }
         }
      }
   }

   /**
    * @throws IllegalStateException when the host is not connected and powered on, or its file-copy
    *                               server is not running
    */
   void checkServing() {
      if (runtime.getConnectionState() != ConnectionState.connected || runtime.getPowerState() != PowerState.poweredOn) {
         throw new IllegalStateException("Host " + address + " is " + runtime.getConnectionState() + " and "
               + runtime.getPowerState());
      }
      if (serverSocket == null) {
         throw new IllegalStateException("The file-copy service of host " + address + " is not running");
      }
   }

   HostServiceTicket newTicket(final String datastoreName) {
      final String sessionId = UUID.randomUUID().toString();
      tickets.put(sessionId, datastoreName);
      return new HostServiceTicket(address, getPort(), sessionId, sslThumbprint);
   }

   /**
    * Uses up a ticket.
    *
    * @return the name of the datastore the ticket is for, or null when the host gave no such ticket
    */
   String takeTicket(final String sessionId) {
      return sessionId == null ? null : tickets.remove(sessionId);
   }

   public ManagedObjectReference getRef() {
      return ref;
   }

   public String getAddress() {
      return address;
   }

   /** @return the port of the file-copy server, or 0 when it is not running */
   public int getPort() {
      final ServerSocket socket = serverSocket;
      return socket == null ? 0 : socket.getLocalPort();
   }

   boolean mounts(final StandInDatastore datastore) {
      return datastores.contains(datastore.getName());
   }

   @Override
   public RuntimeInfo getRuntime() {
      return runtime;
   }

   @Override
   public Config getConfig() {
      return new Config(new AboutInfo(version));
   }

   @Override
   public Summary getSummary() {
      return new Summary(new ConfigSummary(sslThumbprint));
   }

   @Override
   public String toString() {
      return ref.getValue() + "=" + address + ":" + getPort() + " " + version + " " + datastores;
   }
}
