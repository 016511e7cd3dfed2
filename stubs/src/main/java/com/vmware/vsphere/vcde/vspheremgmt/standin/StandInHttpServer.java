// Stand-in for the HTTP side of the management server and its hosts: each URL it hands out serves
// one request on one local file, GET to read it, PUT or POST to write it.
package com.vmware.vsphere.vcde.vspheremgmt.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out URLs that each serve one request on one local file. A grant is removed on its first
 * request, even when the method is refused. An upload whose grant has a size and whose byte count
 * differs from it gets a 400 answer and leaves the target file as it was.
 */
class StandInHttpServer {

   private static final Logger logger = LoggerFactory.getLogger(StandInHttpServer.class);
   private static final String CONTEXT = "/transfer/";

   private final String address;
   private final int port;
   private final Executor executor;
   private final Map<String, Grant> grants = new ConcurrentHashMap<>();
   private HttpServer server;

   @Data
   private static class Grant {
      private final File file;
      private final Set<String> methods;
      /** The size an upload must have, or null. */
      private final Long size;
   }

   StandInHttpServer(final String address, final int port, final Executor executor) {
      this.address = address;
      this.port = port;
      this.executor = executor;
   }

   void start() throws IOException {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
      server.createContext(CONTEXT, this::handle);
      server.setExecutor(executor);
      server.start();
   }

   void stop() {
      if (server != null) {
         server.stop(0);
      }
   }

   String getBaseUrl() {
      return "http://" + address + ":" + server.getAddress().getPort();
   }

   /**
    * @param methods the methods the URL accepts
    * @param size    the size an upload must have, or null
    * @return a URL that serves one request on the file
    */
   String grant(final File file, final Set<String> methods, final Long size) {
      final String id = UUID.randomUUID().toString();
      grants.put(id, new Grant(file, methods, size));
      return getBaseUrl() + CONTEXT + id + "/" + file.getName();
   }

   private void handle(final HttpExchange exchange) throws IOException {
      try {
         final String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
         final Grant grant = grants.remove(path.contains("/") ? path.substring(0, path.indexOf('/')) : path);
         final String method = exchange.getRequestMethod();
         if (grant == null) {
            respond(exchange, 404, "Unknown or used ticket");
         } else if (!grant.getMethods().contains(method)) {
            respond(exchange, 405, "The ticket is for " + grant.getMethods() + ", not " + method);
         } else if ("GET".equals(method)) {
            download(exchange, grant.getFile());
         } else {
            upload(exchange, grant);
         }
      } catch (IOException | RuntimeException e) {
         logger.warn("HTTP request {} {} failed", exchange.getRequestMethod(), exchange.getRequestURI(), e);
         throw e;
      } finally {
         exchange.close();
      }
   }

   private void download(final HttpExchange exchange, final File file) throws IOException {
      if (!file.isFile()) {
         respond(exchange, 404, "File not found: " + file.getName());
         return;
      }
      try (InputStream data = new FileInputStream(file)) {
         exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
         exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
         data.transferTo(exchange.getResponseBody());
      }
   }

   private void upload(final HttpExchange exchange, final Grant grant) throws IOException {
      final File file = grant.getFile();
      final File dir = file.getParentFile();
      if (!dir.mkdirs() && !dir.isDirectory()) {
         respond(exchange, 500, "Cannot make the folder of " + file.getName());
         return;
      }
      final File temp = ManagementServerStandIn.partFile(file);
      try {
         final long count;
         try (OutputStream data = new FileOutputStream(temp)) {
            count = exchange.getRequestBody().transferTo(data);
         }
         if (grant.getSize() != null && count != grant.getSize()) {
            respond(exchange, 400, "Received " + count + " bytes instead of " + grant.getSize());
            return;
         }
         ManagementServerStandIn.store(temp, file);
         exchange.sendResponseHeaders(201, -1);
      } finally {
         temp.delete();
      }
   }

   private static void respond(final HttpExchange exchange, final int status, final String message) throws IOException {
      final byte[] body = message.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
   }
}
