package com.vmware.transfer.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.transfer.ServiceFixture;

import java.net.URI;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The CORS headers on the data URLs of the started service; localhost is the host of the
 * registered management server (setting lookup.managementServer.urls).
 */
class TsCorsFilterTest {

   private static final String ALLOW_ORIGIN = "Access-Control-Allow-Origin";

   @RegisterExtension
   static final ServiceFixture service = new ServiceFixture(Map.of());

   @Test
   void registeredHostGetsCorsHeaders() throws Exception {
      assertEquals(Optional.of("http://localhost"), send("GET", "http://localhost").firstValue(ALLOW_ORIGIN));
      // the address of the registered host is that host
      assertEquals(Optional.of("http://127.0.0.1:8080"), send("GET", "http://127.0.0.1:8080").firstValue(ALLOW_ORIGIN));
      final HttpHeaders preflight = send("OPTIONS", "https://localhost:9443",
            "Access-Control-Request-Method", "PUT", "Access-Control-Request-Headers", "X-Custom");
      assertEquals(Optional.of("https://localhost:9443"), preflight.firstValue(ALLOW_ORIGIN));
      assertEquals(Optional.of("PUT"), preflight.firstValue("Access-Control-Allow-Methods"));
      assertEquals(Optional.of("X-Custom"), preflight.firstValue("Access-Control-Allow-Headers"));
   }

   @Test
   void otherOriginsAndMethodsGetNoneUnlessAllowAny() throws Exception {
      assertTrue(send("GET", "http://other.invalid").firstValue(ALLOW_ORIGIN).isEmpty());
      assertTrue(send("GET", "ftp://localhost").firstValue(ALLOW_ORIGIN).isEmpty());
      assertTrue(send("POST", "http://localhost").firstValue(ALLOW_ORIGIN).isEmpty());
      assertTrue(send("OPTIONS", "http://localhost", "Access-Control-Request-Method", "DELETE")
            .firstValue("Access-Control-Allow-Methods").isEmpty());

      // the store picks up the edit of its file, and the filter reads the setting on every request
      Files.writeString(service.settings, Files.readString(service.settings)
            .replace("ts.corsFilter.allowAny=false", "ts.corsFilter.allowAny=true"));
      Optional<String> allowed = Optional.empty();
      for (int i = 0; i < 40 && allowed.isEmpty(); i++) {
         Thread.sleep(500);
         allowed = send("GET", "http://other.invalid").firstValue(ALLOW_ORIGIN);
      }
      assertEquals(Optional.of("http://other.invalid"), allowed);
   }

   private static HttpHeaders send(final String method, final String origin, final String... headers) throws Exception {
      final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(service.base + "data/none/a.txt"))
            .method(method, HttpRequest.BodyPublishers.noBody()).header("Origin", origin);
      for (int i = 0; i < headers.length; i += 2) {
         request.header(headers[i], headers[i + 1]);
      }
      return ServiceFixture.HTTP.send(request.build(), HttpResponse.BodyHandlers.discarding()).headers();
   }
}
