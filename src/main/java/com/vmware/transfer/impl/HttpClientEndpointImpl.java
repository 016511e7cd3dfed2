/*
 * Moves files over HTTP or HTTPS with Apache HttpClient: downloads use GET, and uploads use PUT or
 * POST with a streamed body. Construction first sets up the transport: socket timeout, buffer
 * size, a scheme whose HTTPS socket factory checks certificate thumbprints, and a route through a
 * configured proxy or the default ProxySelector. It then applies the endpoint description's
 * thumbprint, credentials and cookies. A download runs a GET, checks the status and range, and
 * wraps the body in a TransferInputStream. An upload pipes the caller's writes into a request
 * running on its own thread, and closing the stream waits for that thread. Results pass back
 * through the inherited error, statusCode, sizeInBytes, bytesTransferred, transferActive and
 * shouldDelay fields, and a null return means a caller must look at error or shouldDelay.
 */
package com.vmware.transfer.impl;

import com.vmware.transfer.HttpCookie;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferError;
import com.vmware.transfer.util.ContentRangeHeader;
import com.vmware.transfer.util.HttpUtils;
import com.vmware.vcde.common.services.ssl.SSLUtils;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vsphere.vcde.diagnostics.Unit;
import com.vmware.vsphere.vcde.http.apache.Apache4xRestrictedCipherSSLSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientEndpointImpl extends TransferEndpointImpl {
   private static final Logger logger =
      LoggerFactory.getLogger(HttpClientEndpointImpl.class);
   /**
    * Counts 503 responses and transfers that ran out of retries.
    */
   private static final DiagnosticsLogger diagnostics = DiagnosticsLoggerFactory.getInstance().getLogger(ComponentType.TS);
   /**
    * padErrorMessage appends this to error text when a configured proxy is in use, so the reader
    * knows the proxy may be involved.
    */
   private static final String PROXY_CONFIG_MESSAGE = ", note that HTTP/s proxy is configured for the transfer";

   /**
    * One client per endpoint: initInt, updateEndpointInt and configureAuthentication change its
    * scheme registry, route planner, cookie store and credentials provider in place.
    */
   private final DefaultHttpClient httpClient = new SystemDefaultHttpClient();
   /**
    * Passed to every execute call so that the preemptive auth cache from configureAuthentication
    * goes with each request.
    */
   private final HttpClientContext httpContext = HttpClientContext.create();
   /**
    * Holds the expected thumbprint from the endpoint description; after a failed handshake, its
    * server thumbprint goes into the SSL error.
    */
   protected final ThumbprintTrustStrategy trustStrategy = new ThumbprintTrustStrategy();
   private String username;
   private char[] password;
   /**
    * False means upload with PUT; a null flag in the description also gives false.
    */
   private boolean usePost;
   /**
    * Set only when a proxy from the service configuration is used, never for one picked by
    * ProxySelector.
    */
   private boolean useProxyConfig = false;
   /**
    * Only 503 responses count against this limit, and the test is strictly greater, so attempt 10
    * still retries and attempt 11 fails.
    */
   private static final int MAX_TRANSFER_ATTEMPTS = 10;

   /**
    * initInt runs before updateEndpointInt, so the transport is in place before credentials and
    * cookies are applied; with a null e only the transport is set up.
    */
   public HttpClientEndpointImpl(TransferEndpoint e, TransferItemImpl item) {
      super(e, item);

      initInt();

      if (e != null) {
         updateEndpointInt(e);
      }
   }

   /**
    * If uri is null or its scheme is neither http nor https, no scheme is registered and routing
    * falls back to the default ProxySelector.
    */
   protected void initInt() {
      TransferServiceImpl transferService = item.getSession().getService();
      // SO_TIMEOUT in milliseconds limits each blocking socket read, not the whole transfer.
      int timeout = transferService.getHttpSocketTimeoutMs();
      HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);

      int socketBufferSize = item.getSession().getService().getHttpClientEndpointSocketBufferSize();
      HttpConnectionParams.setSocketBufferSize(httpClient.getParams(), socketBufferSize);

      HttpHost proxyHost = null;
      Scheme scheme = null;
      if (uri != null) {
         // A proxy may come from the transfer service configuration or from the default
         // ProxySelector (java system properties). If the transfer service configuration
         // defines a proxy for the URI scheme, it is used; otherwise the default ProxySelector
         // decides the route.

         if ("https".equals(uri.getScheme())) {
            // A proxy counts only with a real host and a non-zero port; see isProxyConfigured.
            if (isProxyConfigured(transferService.getHttpsProxyHost(), transferService.getHttpsProxyPort())) {
               proxyHost = new HttpHost(transferService.getHttpsProxyHost(), transferService.getHttpsProxyPort());
            }
            // HTTPS always gets the thumbprint-aware factory, with or without a proxy.
            scheme = configureHttpsTrustStrategyAndScheme();
         } else if ("http".equals(uri.getScheme())) {
            if (isProxyConfigured(transferService.getHttpProxyHost(), transferService.getHttpProxyPort())) {
               proxyHost = new HttpHost(transferService.getHttpProxyHost(), transferService.getHttpProxyPort());
            }
            SchemeSocketFactory tsFactory = org.apache.http.conn.scheme.PlainSocketFactory.getSocketFactory();
            scheme = new Scheme("http", 80, tsFactory);
         }
      }
      registerScheme(scheme);
      if (proxyHost != null) {
         logger.debug("Transfer session {}: using proxy {} for endpoint URI {}",
            item.getSession().getId(), proxyHost, withoutUserInfo(uri));
         // Every request goes through this one proxy host, and Java proxy system properties are
         // ignored.
         HttpRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyHost);
         httpClient.setRoutePlanner(routePlanner);
         useProxyConfig = true;
      } else {
         // Without a configured proxy, ProxySelector.getDefault() picks the route for each
         // request, so settings such as https.proxyHost still apply.
         SchemeRegistry schemeRegistry = httpClient.getConnectionManager().getSchemeRegistry();
         HttpRoutePlanner routePlanner = new ProxySelectorRoutePlanner(schemeRegistry, ProxySelector.getDefault());
         httpClient.setRoutePlanner(routePlanner);
      }
   }

   /**
    * Protected so subclasses can supply another scheme; a null trust store is only logged and is
    * still passed to SSLUtils with the trust strategy.
    */
   protected Scheme configureHttpsTrustStrategyAndScheme() {
      VSphereKeyStore vsphereKeyStore = item.getSession().getService().beanFactory.getBean(VSphereKeyStore.class);
      KeyStore keystore = vsphereKeyStore.getTrustStore();
      if (keystore == null) {
         logger.warn("VSphereKeyStore returned a null trust store. Endpoint URI: {}", withoutUserInfo(uri));
      }
      logger.debug("Transfer session {}: Keystore is {}", item.getSession().getId(), keystore);
      SSLContext sslContext = SSLUtils.getSSLContextFromKeyStore(keystore, trustStrategy);
      Apache4xRestrictedCipherSSLSocketFactory tsFactory =
         new Apache4xRestrictedCipherSSLSocketFactory(sslContext, trustStrategy);
      assert (tsFactory != null);
      return new Scheme("https", 443, tsFactory);
   }

   /**
    * The registry keeps one scheme per name, so registering "https" again replaces the earlier
    * one; a null scheme is ignored.
    */
   protected void registerScheme(Scheme scheme) {
      if (scheme != null) {
         SchemeRegistry schemeRegistry = httpClient.getConnectionManager().getSchemeRegistry();
         schemeRegistry.register(scheme);
      }
   }

   /**
    * All three must hold: a non-empty host, a host that is not "{no-proxy}" in any letter case,
    * and a port other than 0; for example "{NO-PROXY}" with port 3128 gives false, and so does any
    * host with port 0.
    */
   private boolean isProxyConfigured(String proxyHost, int proxyPort) {
      if (StringUtils.isNotEmpty(proxyHost) && !proxyHost.equalsIgnoreCase("{no-proxy}")
            && proxyPort != 0) {
         return true;
      }
      return false;
   }

   /**
    * Explicit credentials win: if username or password is set, the missing one becomes ""; only
    * when both are null is the URI user-info ("user:pass") used, and with neither there is no auth
    * at all.
    */
   private void configureAuthentication() {
      assert (uri != null);

      UsernamePasswordCredentials credentials = null;

      if ((username == null) && (password == null)) {
         if (uri.getUserInfo() != null) {
            credentials = new UsernamePasswordCredentials(uri.getUserInfo());
         }
      } else {
         credentials = new UsernamePasswordCredentials(
            username == null ? "" : username,
            password == null ? "" : String.valueOf(password));
      }

      if (credentials != null) {
         // The Basic scheme is cached for the host ahead of time, so credentials go out on the
         // first request instead of after a 401 challenge, which an upload could not answer.
         AuthCache authCache = new BasicAuthCache();
         BasicScheme basicAuth = new BasicScheme(Consts.UTF_8);
         // The cache key and the AuthScope below use the same host and port from uri, so the
         // cached scheme and the credentials match the same target.
         authCache.put(new HttpHost(uri.getHost(), uri.getPort(),
            uri.getScheme()), basicAuth);

         httpContext.setAuthCache(authCache);

         AuthScope scope = new AuthScope(uri.getHost(), uri.getPort());
         // The provider belongs to the whole client; the scope keeps these credentials to this
         // host and port.
         httpClient.getCredentialsProvider().setCredentials(scope, credentials);
      }
   }

   /**
    * The cookie store is cleared before adding, so cookies from an earlier description never carry
    * over; each cookie gets uri's host and path.
    */
   @Override
   public void updateEndpointInt(TransferEndpoint e) {
      trustStrategy.setExpectedThumbprint(e.getSslCertificateThumbprint());
      trustStrategy.setThumbprintAlgorithm(e.getThumbprintAlgorithm());

      this.username = e.getUserName();
      this.password = e.getPassword();
      this.usePost = (e.getUseHttpPost() != null) ? e.getUseHttpPost().booleanValue() : false;

      CookieStore cookieStore = httpClient.getCookieStore();
      cookieStore.clear();
      if (e.getCookies() != null) {
         for (HttpCookie cookie : e.getCookies()) {
            BasicClientCookie clientCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
            clientCookie.setDomain(uri.getHost());
            clientCookie.setPath(uri.getPath());
            cookieStore.addCookie(clientCookie);
         }
      }
   }

   /**
    * Resolve the endpoint and populate the SSL thumbprint,
    * user name and password
    */
   @Override
   public void resolveEndpoint(TransferEndpoint e, String targetUri) {
      // The superclass resolves the description first; this endpoint then copies its own
      // thumbprint and credentials into it.
      super.resolveEndpoint(e, targetUri);

      // This is the expected thumbprint set by updateEndpointInt, not the one the server
      // presented.
      e.setSslCertificateThumbprint(trustStrategy.getExpectedThumbprint());
      e.setUserName(username);
      e.setPassword(password);
   }

   /**
    * Only uri is needed, and it is fixed at construction.
    */
   @Override
   boolean isReadyForTransfer() {
      // nothing else to setup.  Endpoint is ready to be
      // used by just looking at uri
      return true;
   }

   /**
    * Auth is configured again on each call, so credentials changed by updateEndpointInt apply to
    * the next request; subclasses may return null after setting error.
    */
   protected String resolveUri(boolean upload) {
      configureAuthentication();
      return uri.toString();
   }

   /**
    * Returns an open body stream, or null with error set, or null with shouldDelay true after a
    * 503 that may be retried; the finally block closes the stream and clears transferActive on
    * each path that is not a success.
    */
   private InputStream internalGetInputStream() throws Exception {
      // Reset the delay flag within the scope of this method.
      shouldDelay = false;

      // Callers assert that a null URI from an override comes with error already set.
      String downloadUri = resolveUri(false);
      if (downloadUri == null) {
         assert (error != null);
         return null;
      }

      HttpGet method = new HttpGet(downloadUri);
      InputStream in = null;
      boolean success = false;
 
      // initialize the download progress count
      try {
         // Progress restarts at zero on each attempt, including retries after a 503.
         bytesTransferred = 0;

         logger.debug("Transfer session {}, file {}: Downloading from {}",
            item.getSession().getId(), item.getName(), withoutUserInfo(uri));

         transferActive = true;

         HttpResponse response = httpClient.execute(method, httpContext);
         // The body stream is taken before the status check, so the finally block can close it on
         // error paths and free the connection.
         HttpEntity entity = response.getEntity();
         if (entity != null) {
            in = entity.getContent();
         }

         statusCode = response.getStatusLine().getStatusCode();

         // Only 200 and 206 are accepted, and a 206 goes on only if its range starts at byte 0.
         if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
            if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
               diagnostics.increment("ts.clientEndpoint.serviceUnavailableCount", Unit.COUNT, 1);
               logger.info("Transfer session {}: Received a 503 response while requesting {}. Retrying...",
                  item.getSession().getId(), withoutUserInfo(method.getURI()));
               // Example: with transferAttempts at 10 the method asks for a delay; at 11 it sets
               // an OTHER error and stops retrying.
               if (item.transferAttempts > MAX_TRANSFER_ATTEMPTS) {
                  diagnostics.increment("ts.transferitems.tooManyRetries", Unit.COUNT, 1);
                  logger.error("Exceeded max number of retries ({})! FAILING TRANSFER.",
                     MAX_TRANSFER_ATTEMPTS);
                  String msg =
                     String.format("Reached the maximum number of retries (%d) while attempting to transfer " +
                        "from %s. Failing transfer.", MAX_TRANSFER_ATTEMPTS, this.toString());
                  error = createTransferError(TransferError.Kind.OTHER, msg);
                  shouldDelay = false;
               } else {
                  // A null return with shouldDelay true and error unset tells the caller to wait
                  // and try again.
                  shouldDelay = true;
               }

               return null;
            } else {
               // The server's own error text from the body goes into the protocol error.
               String errorMsg = HttpUtils.getErrorFromEntityBody(entity);
               logger.error("Transfer session {}: Error downloading from {}: response code {}, error message {}",
                  item.getSession().getId(), withoutUserInfo(method.getURI()), statusCode, errorMsg);
               error = createProtocolError(padErrorMessage("Invalid response code: " + statusCode),
                  errorMsg);
               return null;
            }
         }

         // An offset of 0 is assumed unless a Content-Range says otherwise; a totalSize of -1
         // means unknown.
         long offset = 0;
         long totalSize = -1;

         Header contentRangeHeader = response.getFirstHeader("Content-Range");
         if (contentRangeHeader != null) {
            // For "bytes 0-99/200", offset is 0 and totalSize is 200; a header that cannot be
            // parsed gives null and a protocol error.
            ContentRangeHeader contentRange = ContentRangeHeader.parse(contentRangeHeader.getValue());
            if (contentRange == null) {
               error = createProtocolError(padErrorMessage("Invalid Content-Range header received"), null);
               return null;
            }

            offset = contentRange.getFirstBytePosition();
            totalSize = contentRange.getInstanceLength();
         } else {
            // With no Content-Range, the entity length is used, which is -1 when the server sends
            // no length (for example a chunked body).
            totalSize = entity.getContentLength();
         }

         if (in == null) {
            logger.error("Transfer session {}: Error downloading from {}: No response body",
               item.getSession().getId(), withoutUserInfo(method.getURI()));
            error = createProtocolError(padErrorMessage("Missing response body"), null);
            return null;
         }

         // The GET sends no Range header, so a response such as "bytes 100-199/200" is refused
         // instead of being saved as if it were the whole file.
         if (offset != 0) {
            // server does not support partial downloads or some
            // unexpected error happened.
            logger.error("Transfer session {}: Error downloading from {}: Partial response received (offset {})",
               item.getSession().getId(), withoutUserInfo(method.getURI()), offset);
            error = createProtocolError(padErrorMessage("Partial response received"), null);
            return null;
         }

         // Only a positive size replaces sizeInBytes, so -1 or 0 keeps any size already known.
         if (totalSize > 0) {
            sizeInBytes = totalSize;
         }

         // Set just before returning, so the finally block leaves the stream open and
         // transferActive true for the caller.
         success = true;
         return in;
      } catch (SSLPeerUnverifiedException | SSLHandshakeException e) {
         // Handshake failures become SSL errors carrying the thumbprint the server presented, so
         // it can be compared with the expected one.
         String msg = padErrorMessage("Server not trusted: " + e.getMessage());
         logger.error("Transfer session {}: {}", item.getSession().getId(), msg, e);
         error = createSslError(msg, trustStrategy.getServerThumbprint());
         return null;
      } catch (Exception e) {
         // Any other failure, such as a socket timeout, becomes an IO error.
         String msg = padErrorMessage(
            "Error transferring file from " + withoutUserInfo(method.getURI()) + ": " + e.getMessage());
         logger.error("Transfer session {}: {}", item.getSession().getId(), msg);
         error = createTransferError(TransferError.Kind.IO, msg);
         return null;
      } finally {
         if (!success) {
            transferActive = false;
            IOUtils.closeQuietly(in);
         }
      }
   }

   /**
    * Null means failure or a 503 retry (see internalGetInputStream); on success the body, the
    * known size, the digest and the throttle go to TransferInputStream.
    */
   @Override
   TransferInputStream getInputStream(MessageDigest digest) {
      InputStream in;
      try {
         in = internalGetInputStream();
      } catch (Exception e) {
         String msg = padErrorMessage(
            "Unable to open URI " + withoutUserInfo(uri) + ": " + e.getMessage());
         logger.error("Transfer session {}, Item {}: {}",
            item.getSession().getId(), item.getName(), msg, e);
         error = createTransferError(TransferError.Kind.IO, msg);
         return null;
      }

      if (in == null) {
         return null;
      }

      return new TransferInputStream(in, sizeInBytes, digest, this,
         getTransferThrottle());
   }

   /**
    * Runs on the upload thread and blocks until the server answers, which comes after the piped
    * body has been sent; errors are stored in fields that close() reads after joining this thread.
    */
   private void executeMethod(HttpEntityEnclosingRequestBase method) {

      logger.debug("Transfer session {}, file {}: Uploading to {}",
         item.getSession().getId(), item.getName(), withoutUserInfo(method.getURI()));

      HttpEntity responseEntity = null;
      try {
         // Timing starts before execute, so it covers sending the streamed body and waiting for
         // the server.
         long startTime = System.currentTimeMillis();
         HttpResponse response = httpClient.execute(method, httpContext);
         statusCode = response.getStatusLine().getStatusCode();

         responseEntity = response.getEntity();
         // 200, 201 and 204 count as success; any other code becomes a protocol error with the
         // server's message.
         if (statusCode != HttpStatus.SC_OK &&
            statusCode != HttpStatus.SC_CREATED &&
            statusCode != HttpStatus.SC_NO_CONTENT) {

            String errorMessage = HttpUtils.getErrorFromEntityBody(responseEntity);
            logger.error("Transfer session {}: Error uploading to {}: Response: {} {}: {}",
               item.getSession().getId(), withoutUserInfo(method.getURI()), statusCode, response.getStatusLine().getReasonPhrase(),
               errorMessage);
            error = createProtocolError(
               padErrorMessage("Invalid response code: " + statusCode), errorMessage);
            return;
         }

         // If we didn't know the size when getOutputStream() was called, it's set now.
         if (sizeInBytes == null) {
            // With no size given up front, the bytes written to the upload stream become the size.
            sizeInBytes = Long.valueOf(bytesTransferred);
         }

         final long uploadTime = System.currentTimeMillis() - startTime;

         // Example: 50,000,000 bytes in 2,400 ms is 2 whole seconds, logged as 25,000,000 per
         // second; under one second the divisor is 1.
         final long secondsElapsed = TimeUnit.MILLISECONDS.toSeconds(uploadTime);
         logger.debug("Transfer session {}: Uploaded item {} to {} in {} seconds ({} bps)",
            item.getSession().getId(),
            item.getName(),
            withoutUserInfo(method.getURI()), secondsElapsed, bytesTransferred / ((secondsElapsed < 1) ? 1 : secondsElapsed));
      } catch (SSLPeerUnverifiedException | SSLHandshakeException e) {
         // The same SSL handling as downloads: the presented thumbprint goes into the error.
         String msg = padErrorMessage("Server not trusted: " + e.getMessage());
         logger.error("Transfer session {}: {}", item.getSession().getId(), msg, e);
         error = createSslError(msg, trustStrategy.getServerThumbprint());
         return;
      } catch (Exception e) {
         String msg = padErrorMessage(
            "Error transferring file to " + withoutUserInfo(method.getURI()) + ": " + e.getMessage());
         logger.error("Transfer session {}: {}", item.getSession().getId(), msg, e);
         error = createTransferError(TransferError.Kind.IO, msg);
         return;
      } finally {
         // Must consume entity in order to reuse http connection
         // Ignore exceptions to suppress instead of override error if any
         EntityUtils.consumeQuietly(responseEntity);
      }
   }

   /**
    * The caller writes the body on its own thread into the pipe's output end, while a daemon
    * thread runs the request that reads the input end; when the pipe buffer is full, writes block
    * until the request thread reads.
    */
   private TransferOutputStream internalGetOutputStream() throws Exception {
      String uploadUri = resolveUri(true);
      if (uploadUri == null) {
         assert (error != null);
         return null;
      }

      // Upload with POST if the endpoint asks for it, otherwise with PUT

      final HttpEntityEnclosingRequestBase method;

      if (usePost) {
         method = new HttpPost(uploadUri);
      } else {
         method = new HttpPut(uploadUri);

         // PUT also sends the WebDAV Overwrite header set to "t", which asks the server to replace
         // an existing resource.
         method.addHeader("Overwrite", "t");
      }

      // A length of -1 makes HttpClient send the body with chunked transfer encoding and no
      // Content-Length.
      long size = (sizeInBytes == null) ? -1 : sizeInBytes;

      final int httpClientEndpointTransferBufferSize = item.getSession().
         getService().getHttpClientEndpointTransferBufferSize();
 
      // The pipe capacity comes from the service's transfer buffer size.
      PipedInputStream in = new PipedInputStream(httpClientEndpointTransferBufferSize);
      final PipedOutputStream out = new PipedOutputStream(in);

      method.setEntity(new InputStreamEntity(in, size,
         ContentType.create("application/binary")));

      final Thread requestThread = new Thread() {
         @Override
         public void run() {
            try {
               executeMethod(method);
            } catch (Exception t) {
               HttpClientEndpointImpl.logger.error(
                  "{}/{}: Uncaught exception in transfer thread: {}",
                  item.getSession().getId(), item.getName(), t.getMessage(), t);
            } finally {
               // Nothing reads the pipe once the request has ended, also when it failed before
               // reading; closing it makes a writer still writing fail instead of waiting forever.
               IOUtils.closeQuietly(in);
            }
         }
      };

      // A daemon thread, so an upload that hangs cannot keep the JVM from exiting.
      requestThread.setDaemon(true);
      requestThread.setName("transferService-http-" +
         item.getSession().getId() +"-" + item.getName() + "-upload");
      requestThread.start();

      // Set only after the request thread has started, so a failure to open the pipe leaves the
      // endpoint inactive.
      transferActive = true;

      MessageDigest digest = TransferUtils.getDigest(checksumAlgorithm);
      // close() ends the body by closing the pipe, then joins the request thread, so statusCode
      // and error set by executeMethod are visible once it returns.
      return new TransferOutputStream(out, this, digest, getTransferThrottle()) {
         @Override
         public void close() throws IOException {
            try {
               output.close();
               requestThread.join();
            } catch (InterruptedException e) {
               HttpClientEndpointImpl.logger.warn(
                  "TransferOutputStream interrupted while " +
                     "waiting for transfer thread {} to finish", requestThread.getName());
               // Restores the interrupt flag that the caught InterruptedException cleared before
               // turning it into an IO error.
               Thread.currentThread().interrupt();
               error = createTransferError(TransferError.Kind.IO, "Interrupted while waiting for the upload to finish");
               throw new InterruptedIOException("Interrupted while waiting for " + requestThread.getName());
            } finally {
               // This runs even when the join is interrupted. In that case the request may still
               // be in flight, so the error set above keeps the endpoint from counting as done.
               endpoint.updateChecksum(digest);
               endpoint.setTransferDone();
            }
         }
      };
   }

   @Override
   TransferOutputStream getOutputStream(Long size) {
      // A null size means unknown; it is stored first so the request gets its Content-Length, and
      // executeMethod fills it in from the byte count afterwards.
      sizeInBytes = size;
      try {
         return internalGetOutputStream();
      } catch (Exception e) {
         String msg = "Unable to open URI " + withoutUserInfo(uri) + ": " + e.getMessage();
         logger.error("Transfer session {}, Item {}: {}",
            item.getSession().getId(), item.getName(), msg, e);
         error = createTransferError(TransferError.Kind.IO, msg);
         return null;
      }
   }

   /**
    * Example: with a configured proxy, "Invalid response code: 502" becomes that text plus the
    * proxy note; without one it is returned unchanged.
    */
   private String padErrorMessage(String errorMessage) {
      if (useProxyConfig) {
         errorMessage = errorMessage + PROXY_CONFIG_MESSAGE;
      }
      return errorMessage;
   }
}
