package com.vmware.transfer.impl;

import static com.vmware.transfer.ServiceFixture.HTTP;
import static com.vmware.transfer.ServiceFixture.endpoint;
import static com.vmware.transfer.ServiceFixture.item;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.transfer.ServiceFixture;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpClientEndpointTest {

   private static final byte[] DATA = new byte[200_000];
   private static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes());

   private static ServiceFixture service;
   private static Server remote;
   private static String httpBase;
   private static String httpsBase;
   private static String thumbprint;
   /** What the remote server received: method, Cookie header, Authorization header, body. */
   private static final List<Object[]> uploads = new ArrayList<>();

   @BeforeAll
   static void start() throws Exception {
      new Random(2).nextBytes(DATA);
      final Path keystore = Files.createTempDirectory("remote").resolve("remote.p12");
      final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "remote",
            "-keyalg", "RSA", "-dname", "CN=remote.test", "-validity", "2").inheritIO().start();
      assertEquals(0, keytool.waitFor());
      final KeyStore store = KeyStore.getInstance("PKCS12");
      try (InputStream in = Files.newInputStream(keystore)) {
         store.load(in, "changeit".toCharArray());
      }
      thumbprint = HexFormat.ofDelimiter(":").withUpperCase()
            .formatHex(MessageDigest.getInstance("SHA-1").digest(store.getCertificate("remote").getEncoded()));

      remote = new Server();
      final SslContextFactory.Server tls = new SslContextFactory.Server();
      tls.setKeyStorePath(keystore.toString());
      tls.setKeyStorePassword("changeit");
      final ServerConnector http = new ServerConnector(remote);
      final ServerConnector https = new ServerConnector(remote, tls);
      http.setHost("127.0.0.1");
      https.setHost("127.0.0.1");
      remote.addConnector(http);
      remote.addConnector(https);
      remote.setHandler(new AbstractHandler() {
         @Override
         public void handle(final String target, final Request base, final HttpServletRequest request,
                            final HttpServletResponse response) throws IOException {
            base.setHandled(true);
            if (target.equals("/a.bin") && request.getMethod().equals("GET")) {
               response.getOutputStream().write(DATA);
            } else if (target.equals("/range.bin")) {
               response.setHeader("Content-Range", "bytes 10");
               response.getOutputStream().write(DATA);
            } else if (target.equals("/up.bin")) {
               synchronized (uploads) {
                  uploads.add(new Object[] {request.getMethod(), request.getHeader("Cookie"),
                        request.getHeader("Authorization"), IOUtils.toByteArray(request.getInputStream())});
               }
               response.setStatus(201);
            } else {
               response.sendError(404, "no such file");
            }
         }
      });
      remote.start();
      httpBase = "http://127.0.0.1:" + http.getLocalPort() + "/";
      httpsBase = "https://127.0.0.1:" + https.getLocalPort() + "/";
      // plain http goes through the remote server as a proxy; https goes direct
      service = new ServiceFixture(Map.of("transfer.httpClient.http.proxyHost", "127.0.0.1",
            "transfer.httpClient.http.proxyPort", String.valueOf(http.getLocalPort()))).start();
   }

   @AfterAll
   static void stop() throws Exception {
      remote.stop();
      service.close();
   }

   @Test
   void httpsDownloadIsTrustedThroughTheThumbprintOnly() throws Exception {
      final Path target = service.dir.resolve("a.bin");
      final String session = service.createSession("https",
            item("trusted", Map.of("uri", httpsBase + "a.bin", "sslCertificateThumbprint", thumbprint),
                  endpoint(target.toUri().toString())),
            item("untrusted", endpoint(httpsBase + "a.bin"), endpoint("sink:/")));
      assertEquals("DONE", service.awaitEnd(session, "trusted").get("status").asText());
      assertArrayEquals(DATA, Files.readAllBytes(target));

      final JsonNode error = service.awaitEnd(session, "untrusted").get("source").get("error");
      assertEquals("SSL", error.get("kind").asText());
      assertEquals(thumbprint, error.get("peerSslThumbprint").asText());
   }

   @Test
   void uploadUsesPutOrPostWithCookiesAndCredentialsThroughTheProxy() throws Exception {
      final Path source = Files.write(service.dir.resolve("up.bin"), DATA);
      // nothing listens on 127.0.0.2: only the proxy can take the upload
      for (final boolean post : List.of(false, true)) {
         final String session = service.createSession("upload-" + post, item("up.bin",
               endpoint(source.toUri().toString()),
               Map.of("uri", httpBase.replace("127.0.0.1", "127.0.0.2") + "up.bin", "userName", "user", "password", "secret", "useHttpPost", post,
                     "cookies", List.of(Map.of("name", "session", "value", "s1")))));
         assertEquals("DONE", service.awaitEnd(session, "up.bin").get("status").asText());
      }
      assertEquals(2, uploads.size());
      for (int i = 0; i < 2; i++) {
         final Object[] upload = uploads.get(i);
         assertEquals(i == 0 ? "PUT" : "POST", upload[0]);
         assertEquals("session=s1", upload[1]);
         assertEquals(AUTH, upload[2]);
         assertArrayEquals(DATA, (byte[]) upload[3]);
      }
   }

   @Test
   void badStatusesAndRangesAreRefused() throws Exception {
      final String session = service.createSession("errors",
            item("missing", endpoint(httpBase + "missing.bin"), endpoint("sink:/1")),
            item("range", endpoint(httpBase + "range.bin"), endpoint("sink:/2")),
            item("upload", endpoint("http:/"), endpoint("sink:/3")));
      final JsonNode missing = service.awaitEnd(session, "missing").get("source").get("error");
      assertEquals("PROTOCOL", missing.get("kind").asText());
      assertTrue(missing.get("message").asText().contains("404"), missing.toString());
      final JsonNode range = service.awaitEnd(session, "range").get("source").get("error");
      assertEquals("PROTOCOL", range.get("kind").asText());
      assertTrue(range.get("message").asText().contains("Content-Range"), range.toString());

      // uploads to this service: a Content-Range that does not parse, one that is reversed, a partial one
      assertEquals(400, put(session, "bytes 10"));
      assertEquals(416, put(session, "bytes 9-3/10"));
      assertEquals(416, put(session, "bytes 5-9/10"));
      assertEquals("WAITING", service.itemState(session, "upload").get("status").asText());
   }

   @Test
   void refusedConnectionEndsInAnErrorWithoutTheCredentials() throws Exception {
      final int port;
      try (ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }
      final String refused = "https://user:secret@127.0.0.1:" + port + "/a.bin";
      // the upload's source is larger than the buffer of the pipe to the request
      final Path source = Files.write(service.dir.resolve("refused.bin"), DATA);
      final Map<String, Object> checked = new HashMap<>(item("checked",
            endpoint(httpBase.replace("//", "//user:secret@") + "a.bin"), endpoint("sink:/2")));
      checked.put("checksumAlgorithm", "SHA256");
      checked.put("expectedChecksum", "00");
      final String session = service.createSession("refused",
            item("download", endpoint(refused), endpoint("sink:/")),
            item("upload", endpoint(source.toUri().toString()), endpoint(refused)), checked);
      final JsonNode download = service.awaitEnd(session, "download").get("source").get("error");
      // the source's writer gives up too, rather than waiting forever for the pipe to drain
      final JsonNode upload = service.awaitItem(session, "upload", 30,
            s -> !s.path("source").path("status").asText().equals("TRANSFERRING"));
      assertEquals("ERROR", upload.get("status").asText());
      assertNotEquals("TRANSFERRING", upload.get("source").get("status").asText());
      for (final JsonNode error : List.of(download, upload.get("targets").get(0).get("error"))) {
         assertEquals("IO", error.get("kind").asText(), error.toString());
         final String message = error.get("message").asText();
         assertTrue(message.contains("https://127.0.0.1:" + port + "/a.bin") && !message.contains("secret"), message);
      }
      final JsonNode mismatch = service.awaitEnd(session, "checked").get("source").get("error");
      assertEquals("CHECKSUM", mismatch.get("kind").asText());
      assertTrue(mismatch.get("message").asText().contains(httpBase + "a.bin"), mismatch.toString());
   }

   private static int put(final String session, final String contentRange) throws Exception {
      return HTTP.send(HttpRequest.newBuilder(service.dataUri(session, "upload")).header("Content-Range", contentRange)
            .PUT(HttpRequest.BodyPublishers.ofString("0123456789", StandardCharsets.US_ASCII)).build(),
            HttpResponse.BodyHandlers.discarding()).statusCode();
   }
}
