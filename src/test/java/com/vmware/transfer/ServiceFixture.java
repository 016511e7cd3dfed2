/*
 * Runs the real service inside the test JVM and talks to it over HTTP. start builds a fresh
 * properties file in a temporary directory from the service's bundled defaults. It points the
 * port, the public URL and the simulator folders at that directory, applies the test's overrides,
 * then names the file through a system property and starts the service. base, dir, settings and
 * context are set only once start has run. call posts JSON arguments to api/<bean>/<operation>,
 * the session and item helpers build on it, and close stops the server, which also closes the
 * Spring context.
 */
package com.vmware.transfer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.transfer.server.TransferServiceConfig;
import com.vmware.transfer.server.TransferServiceMain;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Starts the service in this JVM on a free port, with its own copy of the settings file and its
 * own datastore and virtual machine folders, and calls it over HTTP as a client would. A test class
 * registers it as an extension: the service runs for the class's tests.
 */
public class ServiceFixture implements BeforeAllCallback, AfterAllCallback, AutoCloseable {

   /**
    * Shared by every fixture and test, so one JSON mapper and one HTTP client serve all calls.
    */
   public static final ObjectMapper JSON = new ObjectMapper();
   public static final HttpClient HTTP = HttpClient.newHttpClient();

   private final Map<String, String> overrides;
   public Path dir;
   public Path settings;
   public String base;
   /** The service's Spring context, for what no remote call shows. */
   public ApplicationContext context;
   private Server server;

   /** The answer of a remote call. */
   public static class Reply {
      public final int status;
      public final JsonNode body;

      Reply(final int status, final JsonNode body) {
         this.status = status;
         this.body = body;
      }
   }

   /**
    * @param overrides settings that replace those of the service's properties file; a null value
    *                  removes the setting
    */
   public ServiceFixture(final Map<String, String> overrides) {
      // The map is kept as given and read only in start; Map.of cannot hold null values, so
      // removing a setting needs a map that allows them.
      this.overrides = overrides;
   }

   @Override
   public void beforeAll(final ExtensionContext extension) throws Exception {
      start();
   }

   @Override
   public void afterAll(final ExtensionContext extension) throws Exception {
      close();
   }

   /** Starts the service; a test that does not register the fixture calls this itself. */
   public ServiceFixture start() throws Exception {
      dir = Files.createTempDirectory("ts-test");
      final int port;
      // Binding port 0 lets the operating system pick a free port; the socket is closed so the
      // service can bind that port.
      try (ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }
      base = "http://localhost:" + port + "/ts/";
      final Properties props = new Properties();
      try (InputStream in = getClass().getResourceAsStream("/" + TransferServiceConfig.DEFAULT_CONFIG_FILE)) {
         // Starts from the service's bundled settings file on the test class path.
         props.load(in);
      }
      props.setProperty("transfersvc.http.port", String.valueOf(port));
      props.setProperty("transfersvc.public.url", base);
      // Two datastores named ds1 and ds2, each a folder under dir, written as name:path pairs
      // separated by commas.
      props.setProperty("mgmtsim.datastores", "ds1:" + dir.resolve("ds1") + ",ds2:" + dir.resolve("ds2"));
      props.setProperty("mgmtsim.vmFolder", dir.resolve("vms").toString());
      // Applied last, so overrides win even over the port, URL and folder settings set above.
      overrides.forEach((key, value) -> {
         if (value == null) {
            props.remove(key);
         } else {
            props.setProperty(key, value);
         }
      });
      settings = dir.resolve("transfer-service.properties");
      try (OutputStream out = Files.newOutputStream(settings)) {
         props.store(out, null);
      }
      // Set before TransferServiceMain.start so the service is pointed at this copy; it is a
      // JVM-wide property, so the fixture started last wins.
      System.setProperty(TransferServiceConfig.CONFIG_FILE_PROPERTY, settings.toString());
      server = TransferServiceMain.start();
      // TransferServiceMain stored its context as the root web application context on this
      // handler's servlet context, and this lookup reads it back from there.
      context = WebApplicationContextUtils.getWebApplicationContext(
            ((ServletContextHandler) server.getHandler()).getServletContext());
      return this;
   }

   /** Calls an operation of a provider bean with the arguments that come before its AsyncContext. */
   public Reply call(final String bean, final String operation, final Object... args) throws Exception {
      // Arguments go as a JSON array in order: call("transferService", "getItemState", s, i) posts
      // [s, i] to base + api/transferService/getItemState.
      final HttpRequest request = HttpRequest.newBuilder(URI.create(base + "api/" + bean + "/" + operation))
            .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(args))).build();
      final HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
      // No status is turned into an exception; the test checks status itself.
      return new Reply(response.statusCode(), JSON.readTree(response.body()));
   }

   /** Creates a session holding the given items and returns its URN. */
   public String createSession(final String clientToken, final Object... items) throws Exception {
      // items travels as a single array argument, so the body is [clientToken, [items...]].
      return call("transferService", "createSession", clientToken, items).body.asText();
   }

   public JsonNode itemState(final String session, final String item) throws Exception {
      return call("transferService", "getItemState", session, item).body;
   }

   /** Polls the item's state until the condition holds, for at most the given seconds. */
   public JsonNode awaitItem(final String session, final String item, final int seconds,
                             final Predicate<JsonNode> condition) throws Exception {
      // The deadline is checked only after a failed test, so the state is always fetched at least
      // once, and the last state is returned even if the condition never held.
      final long end = System.currentTimeMillis() + seconds * 1000L;
      JsonNode state = itemState(session, item);
      while (!condition.test(state) && System.currentTimeMillis() < end) {
         Thread.sleep(100);
         state = itemState(session, item);
      }
      return state;
   }

   /** Waits until the item ends DONE or ERROR and returns its state. */
   public JsonNode awaitEnd(final String session, final String item) throws Exception {
      // Any status other than WAITING or TRANSFERRING ends the wait; after 60 seconds the last
      // state is returned either way.
      return awaitItem(session, item, 60, s -> !s.path("status").asText().matches("WAITING|TRANSFERRING"));
   }

   /** The URL that serves an item of a session over this service's data servlet. */
   public URI dataUri(final String session, final String item) {
      // Strips the urn:transfer: prefix: session urn:transfer:abc with item disk1 gives base +
      // data/abc/disk1.
      return URI.create(base + "data/" + session.substring("urn:transfer:".length()) + "/" + item);
   }

   /** An item as the remote API takes it. */
   public static Map<String, Object> item(final String name, final Object source, final Object... targets) {
      // Map.of rejects nulls, so name, source and targets must all be non-null.
      return Map.of("name", name, "source", source, "targets", targets);
   }

   /** An endpoint with only a URI. */
   public static Map<String, Object> endpoint(final String uri) {
      return Map.of("uri", uri);
   }

   @Override
   public void close() throws Exception {
      server.stop();
   }
}
