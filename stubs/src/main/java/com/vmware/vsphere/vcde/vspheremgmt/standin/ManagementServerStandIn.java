// Stand-in for the management server and its hosts, in process: one datacenter, datastores backed
// by local folders, hosts on loopback addresses each with a file-copy (NFC) server, virtual machines
// backed by folders, tasks, and an HTTP server for the URLs of service tickets and guest transfers.
// It is built from the settings "mgmtsim.*" and started and stopped with the Spring context.
package com.vmware.vsphere.vcde.vspheremgmt.standin;

import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vim.binding.nfc.NfcManager;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.HostServiceTicket;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.NfcService;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class ManagementServerStandIn implements Datacenter, NfcService, SessionManager, InitializingBean, DisposableBean {

   private static final Logger logger = LoggerFactory.getLogger(ManagementServerStandIn.class);

   private static final String PREFIX = "mgmtsim.";
   /** The address of the management server's own HTTP server. */
   private static final String SERVER_ADDRESS = "127.0.0.1";
   private static final String DEFAULT_VERSION = "8.0.3";
   private static final long TASK_RETENTION_MS = TimeUnit.MINUTES.toMillis(10);

   private final String serverGuid;
   private final AboutInfo aboutInfo;
   private final int nfcPort;
   private final ManagedObjectReference datacenterRef;
   private final Map<String, StandInDatastore> datastores = new LinkedHashMap<>();
   private final List<StandInHost> hosts = new ArrayList<>();
   private final Map<String, StandInTask> tasks = new ConcurrentHashMap<>();
   private final AtomicInteger taskCounter = new AtomicInteger();
   private final AtomicInteger threadCounter = new AtomicInteger();
   private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
      final Thread thread = new Thread(r, "mgmt-standin-" + threadCounter.incrementAndGet());
      thread.setDaemon(true);
      return thread;
   });
   private final StandInHttpServer httpServer;
   private final StandInGuestFileManager guestFileManager;
   private final StandInNfcManager nfcManager = new StandInNfcManager(this);

   public ManagementServerStandIn(final ConfigurationService config) {
      serverGuid = config.getString(PREFIX + "serverGuid", "mgmtsim-server-1");
      aboutInfo = new AboutInfo(config.getString(PREFIX + "version", DEFAULT_VERSION));
      nfcPort = config.getInt(PREFIX + "nfcPort", 0);
      datacenterRef = ref("Datacenter", "datacenter-1");
      httpServer = new StandInHttpServer(SERVER_ADDRESS, config.getInt(PREFIX + "httpPort", 0), executor);
      guestFileManager = new StandInGuestFileManager(this, new File(config.getString(PREFIX + "vmFolder", "/tmp/ts-vms")),
            config.getString(PREFIX + "guestId", "linux"),
            config.getString(PREFIX + "guestUser", "guest"), config.getString(PREFIX + "guestPassword", "guest"));

      for (String entry : list(config.getString(PREFIX + "datastores",
            "ds1:/tmp/ts-datastores/ds1,ds2:/tmp/ts-datastores/ds2"))) {
         final int colon = entry.indexOf(':');
         if (colon <= 0) {
            throw new IllegalArgumentException("A datastore setting must be name:folder, not " + entry);
         }
         final String name = entry.substring(0, colon).trim();
         datastores.put(name, new StandInDatastore(this, datastores.size() + 1, name,
               new File(entry.substring(colon + 1).trim()).getAbsoluteFile()));
      }
      final String allDatastores = String.join(",", datastores.keySet());
      for (String address : list(config.getString(PREFIX + "hosts", "127.0.0.1"))) {
         final String hostPrefix = PREFIX + "host." + address + ".";
         final Set<String> mounted = new LinkedHashSet<>(list(config.getString(hostPrefix + "datastores", allDatastores)));
         for (String name : mounted) {
            if (!datastores.containsKey(name)) {
               throw new IllegalArgumentException("Host " + address + " mounts unknown datastore " + name);
            }
         }
         hosts.add(new StandInHost(this, ref("HostSystem", "host-" + (hosts.size() + 1)), address,
               config.getString(hostPrefix + "version", DEFAULT_VERSION), mounted, new RuntimeInfo(
                     HostSystem.ConnectionState.valueOf(config.getString(hostPrefix + "connectionState", "connected")),
                     HostSystem.PowerState.valueOf(config.getString(hostPrefix + "powerState", "poweredOn")),
                     config.getBoolean(hostPrefix + "maintenanceMode", false))));
      }
   }

   /** Makes the folders and starts the HTTP server and every host's file-copy server. */
   @Override
   public void afterPropertiesSet() throws IOException {
      for (StandInDatastore datastore : datastores.values()) {
         mkdirs(datastore.getFolder());
      }
      mkdirs(guestFileManager.getVmFolder());
      httpServer.start();
      for (StandInHost host : hosts) {
         host.start(nfcPort);
      }
      logger.info("Management server stand-in {} started: HTTP at {}, datastores {}, hosts {}", serverGuid,
            httpServer.getBaseUrl(), datastores.values(), hosts);
   }

   @Override
   public void destroy() {
      for (StandInHost host : hosts) {
         host.stop();
      }
      httpServer.stop();
      executor.shutdownNow();
      logger.info("Management server stand-in {} stopped", serverGuid);
   }

   public String getServerGuid() {
      return serverGuid;
   }

   /**
    * @throws IllegalArgumentException when the id names another server
    */
   public void checkServerGuid(final String guid) {
      if (!guid.equalsIgnoreCase(serverGuid)) {
         throw new IllegalArgumentException("Unknown management server " + guid + " (this one is " + serverGuid + ")");
      }
   }

   public AboutInfo getAboutInfo() {
      return aboutInfo;
   }

   public URI getUri() {
      return URI.create(httpServer.getBaseUrl() + "/");
   }

   public List<ManagedObjectReference> getDatacenters() {
      return Collections.singletonList(datacenterRef);
   }

   public Datacenter getDatacenter(final ManagedObjectReference ref) {
      if (!datacenterRef.getValue().equals(ref.getValue())) {
         throw new ManagedObjectNotFound("No datacenter " + ref);
      }
      return this;
   }

   @Override
   public ManagedObjectReference[] getDatastore() {
      return datastores.values().stream().map(StandInDatastore::_getRef).toArray(ManagedObjectReference[]::new);
   }

   public StandInDatastore getDatastore(final ManagedObjectReference ref) {
      return find(datastores.values(), StandInDatastore::_getRef, ref, "datastore");
   }

   public StandInDatastore getDatastoreBrowser(final ManagedObjectReference ref) {
      return find(datastores.values(), StandInDatastore::getBrowser, ref, "datastore browser");
   }

   public List<StandInDatastore> getDatastores() {
      return new ArrayList<>(datastores.values());
   }

   /** @return the datastore of the name */
   public StandInDatastore getDatastore(final String name) throws InvalidDatastore {
      final StandInDatastore datastore = datastores.get(name);
      if (datastore == null) {
         throw new InvalidDatastore("No datastore named " + name);
      }
      return datastore;
   }

   /** @return the datastore whose URL path starts the path, e.g. "/vmfs/volumes/ds1/dir/a.bin" */
   public StandInDatastore getDatastoreOfPath(final String path) throws InvalidDatastore {
      for (StandInDatastore datastore : datastores.values()) {
         if (path.startsWith(datastore.getUrlPath())) {
            return datastore;
         }
      }
      throw new InvalidDatastore("No datastore holds " + path);
   }

   public StandInHost getHost(final ManagedObjectReference ref) {
      return find(hosts, StandInHost::getRef, ref, "host");
   }

   /** @return the host of the address, e.g. "127.0.0.2", or null */
   public StandInHost getHost(final String address) {
      return hosts.stream().filter(host -> host.getAddress().equals(address)).findFirst().orElse(null);
   }

   public List<StandInHost> getHosts() {
      return new ArrayList<>(hosts);
   }

   public StandInTask getTask(final ManagedObjectReference ref) {
      final StandInTask task = tasks.get(ref.getValue());
      if (task == null) {
         throw new ManagedObjectNotFound("No task " + ref);
      }
      return task;
   }

   @SuppressWarnings("unchecked")
   public <T> Future<T> monitorTask(final ManagedObjectReference ref) {
      return (Future<T>) getTask(ref).getFuture();
   }

   public NfcManager getNfcManager() {
      return nfcManager;
   }

   public StandInGuestFileManager getGuestFileManager() {
      return guestFileManager;
   }

   /**
    * Gives a ticket to the file-copy server of a connected, powered-on host that mounts the datastore.
    */
   @Override
   public HostServiceTicket fileManagement(final ManagedObjectReference datastoreRef, final ManagedObjectReference hostRef) {
      final StandInDatastore datastore = getDatastore(datastoreRef);
      final StandInHost host = getHost(hostRef);
      if (!host.mounts(datastore)) {
         throw new IllegalStateException("Host " + host.getAddress() + " does not mount datastore " + datastore.getName());
      }
      host.checkServing();
      return host.newTicket(datastore.getName());
   }

   /**
    * Gives a ticket for one request on a file of a datastore, named by a "ds:///vmfs/volumes/..." URL;
    * its id is the HTTP URL that serves the request.
    */
   @Override
   public GenericServiceTicket acquireGenericServiceTicket(final HttpServiceRequestSpec spec) throws InvalidDatastore {
      final String path = URI.create(spec.getUrl()).getPath();
      final StandInDatastore datastore = getDatastoreOfPath(path);
      final File file;
      try {
         file = datastore.file(path.substring(datastore.getUrlPath().length()));
      } catch (FileFault e) {
         throw new InvalidDatastore(e.getMessage());
      }
      final String method;
      switch (HttpServiceRequestSpec.Method.valueOf(spec.getMethod())) {
         case httpGet:
            method = "GET";
            break;
         case httpPut:
            method = "PUT";
            break;
         default:
            method = "POST";
      }
      // On a real server the ticket id is an opaque string that the client sends as a cookie with
      // its request to the datastore URL itself; here the client must request the returned URL
      // instead.
      final String url = httpServer.grant(file, Collections.singleton(method), null);
      return new GenericServiceTicket(url, thumbprint("server:" + serverGuid));
   }

   /**
    * Runs the work as a task, on a thread of its own or on the caller's.
    *
    * @return the task's reference
    */
   ManagedObjectReference runTask(final StandInTask.Work work, final boolean async) {
      final long now = System.currentTimeMillis();
      tasks.values().removeIf(task -> task.hasEndedBefore(now - TASK_RETENTION_MS));
      final StandInTask task = new StandInTask(ref("Task", "task-" + taskCounter.incrementAndGet()));
      tasks.put(task.getRef().getValue(), task);
      if (async) {
         executor.execute(() -> task.run(work));
      } else {
         task.run(work);
      }
      return task.getRef();
   }

   ExecutorService getExecutor() {
      return executor;
   }

   StandInHttpServer getHttpServer() {
      return httpServer;
   }

   ManagedObjectReference ref(final String type, final String value) {
      return new ManagedObjectReference(type, value, serverGuid);
   }

   /** @return the hosts that mount the datastore */
   List<StandInHost> getHostsMounting(final StandInDatastore datastore) {
      return hosts.stream().filter(host -> host.mounts(datastore)).collect(Collectors.toList());
   }

   /** @return the host whose file-copy server listens at the address and port, or null */
   StandInHost getHost(final String address, final int port) {
      return hosts.stream().filter(host -> host.getAddress().equals(address) && host.getPort() == port)
            .findFirst().orElse(null);
   }

   /** @return a SHA-1 thumbprint, e.g. "AB:01:...", that stands for a certificate named by the seed */
   static String thumbprint(final String seed) {
      try {
         final byte[] digest = MessageDigest.getInstance("SHA-1").digest(seed.getBytes(StandardCharsets.UTF_8));
         final StringBuilder text = new StringBuilder();
         for (byte b : digest) {
            text.append(text.length() == 0 ? "" : ":").append(String.format("%02X", b));
         }
         return text.toString();
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * @param refOf the reference of an object
    * @return the object whose reference has the value of ref
    * @throws ManagedObjectNotFound when there is none
    */
   private static <T> T find(final Collection<T> objects, final Function<T, ManagedObjectReference> refOf,
                             final ManagedObjectReference ref, final String kind) {
      return objects.stream().filter(object -> refOf.apply(object).getValue().equals(ref.getValue())).findFirst()
            .orElseThrow(() -> new ManagedObjectNotFound("No " + kind + " " + ref));
   }

   /** @return a new temporary file beside the target, which {@link #store} then puts in the target's place */
   static File partFile(final File target) {
      return new File(target.getParentFile(), "." + target.getName() + "." + UUID.randomUUID() + ".part");
   }

   /** Replaces the target with the temporary file at once. */
   static void store(final File part, final File target) throws IOException {
      Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
   }

   /** @return the entries of a list setting, separated by "," or ";" */
   private static List<String> list(final String value) {
      return Arrays.stream(value.split("[,;]")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
   }

   private static void mkdirs(final File folder) throws IOException {
      if (!folder.isDirectory() && !folder.mkdirs()) {
         throw new IOException("Cannot make the folder " + folder);
      }
   }
}
