package com.vmware.transfer.impl;

import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferError;
import com.vmware.transfer.util.ContentRangeHeader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.server.AsyncContextState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of interaction with HTTP server endpoint
 */
public class HttpServerEndpointImpl extends TransferEndpointImpl implements AsyncListener {

   private final static Logger logger = LoggerFactory.getLogger(HttpServerEndpointImpl.class);

   /**
    * Placeholder URI for endpoints whose data arrives or leaves through requests made to this
    * server, rather than through a location it connects to itself.
    */
   public final static URI HTTP_SERVED_ENDPOINT_URI = URI.create("http:/");

   private final boolean isSource;
   /**
    * Requests parked in async mode until the transfer engine takes one. Concurrent queue because
    * servlet threads add while transfer threads poll.
    */
   private ConcurrentLinkedQueue<AsyncContext> waitingRequests = new ConcurrentLinkedQueue<>();

   // reject get requests when the number of waiting requests reaches MAX_WAITING_REQUESTS
   public static final int MAX_WAITING_REQUESTS = 512;

   public HttpServerEndpointImpl(TransferEndpoint endpoint, TransferItemImpl item,
                                 boolean isSource) {
      super(endpoint, item);
      this.isSource = isSource;
   }


   /**
    * Handle PUT/POST request with upstream data
    */
   public void handleUpload(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
                            boolean isPut) throws IOException {
      // Only a source endpoint accepts uploaded data; a target served over HTTP is read by GET
      // instead.
      if (!isSource) {
         httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
         return;
      }

      logger.info("Session {}: Validated PUT request for {}, ({} / {} bytes transferred)", 
         item.getSession().getId(), 
         httpRequest.getRequestURI(), bytesTransferred, sizeInBytes == null ? "?" : sizeInBytes);

      long contentStart = 0;
      // -1 means length unknown. It stays -1 for chunked bodies, a missing header, or a header
      // that does not parse.
      long totalContentLength = -1;
      
      String transferEncoding = httpRequest.getHeader("Transfer-Encoding");
      boolean hasTransferEncoding = !StringUtils.isEmpty(transferEncoding);
      // Content-Length is meaningless alongside chunked encoding, so chunked uploads leave the
      // size to be learned when the stream is closed.
      boolean isChunked = hasTransferEncoding && transferEncoding.equalsIgnoreCase("chunked");
      String contentLengthStr = httpRequest.getHeader("Content-Length");
      
      // Only interpret Content-Length if not "chunked"
      if (!isChunked && contentLengthStr != null) {
         try {
            totalContentLength = Long.parseLong(contentLengthStr);
         } catch (NumberFormatException e) {
            logger.warn("Session {}: Invalid Content-Length header: {}, ignored", 
                        item.getSession().getId(), contentLengthStr);
         }
      }
      
      String rangeStr = httpRequest.getHeader("Content-Range");
      if (rangeStr != null) {
         ContentRangeHeader contentRange = ContentRangeHeader.parse(rangeStr);
         if (contentRange == null) {
            // Unparseable Content-Range header: 400 (Bad Request)
            httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid Content-Range header");
            return;
         }

         // Rejects ranges such as 10-5 or a negative start before any data is read.
         if (contentRange.getFirstBytePosition() < 0 ||
             contentRange.getFirstBytePosition() > contentRange.getLastBytePosition()) {
            // Invalid byte range: 416 (Requested Range Not Satisfiable)
            logger.debug("Session {}: Transfer of {}. Unsatisfiable Content-Range: {}-{}/{}",
                         item.getSession().getId(), 
                         httpRequest.getRequestURI(), 
                         contentRange.getFirstBytePosition(), 
                         contentRange.getLastBytePosition(), 
                         contentRange.getInstanceLength());
            httpResponse.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE,
                                   "Content-Range not satisfiable: Request invalid");
            return;
         }
         
         contentStart = contentRange.getFirstBytePosition();
         // For a non-chunked upload the instance length after the slash (e.g. 1000 in "bytes
         // 0-499/1000") is the full file size and overrides Content-Length.
         if (!isChunked) {
            totalContentLength = contentRange.getInstanceLength();
         }
      }

      // Only uploads starting at byte 0 are accepted. "bytes 0-99/100" passes; "bytes 100-199/200"
      // is refused.
      if (contentStart > 0) {
         // Partial PUT is not supported
         logger.debug("Session {}: Transfer of {}: Partial PUT denied, requested offset {}",
                      item.getSession().getId(), 
                      httpRequest.getRequestURI(), contentStart);
         httpResponse.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE,
                                "Content-Range not satisfiable: Partial PUT not supported");
         return;
      }

      // The first upload that states a length fixes sizeInBytes. A later attempt with a different
      // length is refused before the async context is started.
      if (totalContentLength != -1) {
         // fail fast if Content-Length is incorrect and reject the file
         if (sizeInBytes == null) {
            sizeInBytes = totalContentLength;
         } else if (totalContentLength != sizeInBytes) {
            logger.debug("Session {}: Transfer of {}: Invalid content length - expected {}, got {}",
                         item.getSession().getId(), httpRequest.getRequestURI(),
                         sizeInBytes, totalContentLength);
            httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid Content-Length");
            return;
         }
      }

      // The request stays open until getInputStream polls it or the async timeout fires; on
      // timeout the listener takes it out of the queue and answers 503.
      AsyncContext ctx = httpRequest.startAsync();
      ctx.setTimeout(item.getSession().getService().getHttpRequestAsyncTimeoutMs());
      ctx.addListener(this);
      waitingRequests.offer(ctx);


      // Called after queueing so that isReadyForTransfer already sees the waiting request.
      item.activateIfNeeded();
   }

   /**
    * Handle GET/HEAD request to get data.
    */
   public void handleDownload(HttpServletRequest request, HttpServletResponse response, boolean isGet)
           throws IOException {
      if (isSource) {
         // Serving other than source is currently not implemented.
         logger.debug("Session {}: Attempted HTTP GET for non-served item {}", item.getSession().getId(),
                      item.getName());
         response.sendError(HttpServletResponse.SC_FORBIDDEN);
         return;
      }

      logger.debug("Session {}: {} request for {}", item.getSession().getId(), (isGet ? "GET" : "HEAD"),
                   request.getRequestURI());

      // Caps parked GET requests at MAX_WAITING_REQUESTS. Uploads are not counted against this
      // limit.
      if (this.waitingRequests.size() >= MAX_WAITING_REQUESTS) {
         logger.debug("Execution of transfer of {} rejected because executor queue has more than {} jobs.",
                      request.getContextPath(),
                      MAX_WAITING_REQUESTS);
         response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                 "The server is busy. Please try again later.");
         return;
      }

      AsyncContext ctx = request.startAsync();
      ctx.setTimeout(item.getSession().getService().getHttpRequestAsyncTimeoutMs());
      // Registers this endpoint so that a GET still waiting when the timeout fires is removed from
      // the queue and answered with 503.
      ctx.addListener(this);
      waitingRequests.offer(ctx);


      item.activateIfNeeded();
   }

   /**
    * A transfer is needed unless this endpoint is complete and no request is waiting.
    */
   @Override
   boolean needsTransfer() {
      // A complete endpoint with another request waiting still needs a transfer, so a repeated
      // download of finished data is served.
      if (isComplete() && !isReadyForTransfer()) {
         return false;
      }
      return true;
   }

   /**
    * Does this source endpoint have a pending HTTP request for the data?
    */
   @Override
   boolean isReadyForTransfer() {
      logger.debug("Served endpoint for {}/{}: {}", item.getSession().getId(), item.getName(), 
                   (waitingRequests.isEmpty() ? "Not ready" : "Ready"));
      return !waitingRequests.isEmpty();
   }

   /**
    * This is independent of complete state because both source and target could retry
    * transfer on error
    */
   @Override
   boolean canRetryOnError() {
      return true;
   }

   /**
    * Called from the target to get an InputStream for the transfer.  Should not be called unless
    * there is a pending request for data available (source is serving data)
    *
    * @param  digest the Digest instance to use to calculate the checksum
    * @return an InputStream
    */
   @Override
   TransferInputStream getInputStream(final MessageDigest digest) {
      // Each call takes exactly one waiting request. If none is queued it returns null and sets no
      // error.
      final AsyncContext ctx = waitingRequests.poll();
      if (ctx != null) {
         // Disable the timeout because the remote end is directly waiting on the transfer.
         disableTimeout(ctx);
         final HttpServletRequest request = (HttpServletRequest) ctx.getRequest();
         final HttpServletResponse response = (HttpServletResponse) ctx.getResponse();

         final InputStream inputStream;
         try {
            inputStream = request.getInputStream();
         } catch (IOException ex) {
            logger.error("Session {}: Unable to get request data stream for transfer to {}: {}",
                         item.getSession().getId(), request.getRequestURI(), ex.getMessage());
            try {
               response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                       "Error reading request data stream: " + ex.getMessage());
            } catch (IOException e) {
               logger.error("Error sending response: {}", e.getMessage(), e);
            }
            // Setting the error and completing the context ends this request. The queue entry is
            // already removed, so a retry needs a new upload.
            error = this.createTransferError(TransferError.Kind.IO, "Unable to get request data stream");
            // Fail the read operation; the transfer may be retried.
            ctx.complete();
            return null;
         }

         logger.debug("Session {}: Returning served input stream for {}", item.getSession().getId(), item.getName());
         transferActive = true;
         return new TransferInputStream(inputStream, sizeInBytes, digest, this, getTransferThrottle()) {
            // Set when a failed run aborts the stream instead of closing it.
            private boolean aborted = false;

            @Override
            void abort() {
               aborted = true;
               super.abort();
            }

            @Override
            public void close() throws IOException {
               // Runs before the status is set, so the final size and log use the byte count
               // actually read.
               if (sizeInBytes == null) {
                  // Size was not known up front (e.g. chunked upload): use the number of
                  // bytes received as the size.
                  sizeInBytes = bytesTransferred;
               }
               try {
                  // When the target side reports overload, the uploader gets 503 instead of 200 so
                  // it can resend later; after any other failed run it gets 500.
                  if (item.isSystemOverloaded()) {
                     logger.warn("Session {}: Execution of transfer of {} failed on source, " +
                                 "all hosts are busy on target end point.",
                             item.getSession().getId(),
                             item.getName());
                     String errMessage = "All hosts are busy, cannot transfer content for transfer item: " +
                             item.getName();
                     response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                             errMessage);
                  } else if (aborted) {
                     response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                  } else {
                     logger.info("Session {}: Done receiving {}, {}/{} bytes received",
                         item.getSession().getId(), request.getRequestURI(), bytesTransferred, sizeInBytes);
                     response.setStatus(HttpServletResponse.SC_OK);
                  }
                  input.close();
               } finally {
                  // Always completes the request and marks the transfer done, even if sending the
                  // response or closing input throws.
                  ctx.complete();
                  endpoint.setTransferDone();
               }
            }
         };
      } else {
         return null;
      }
   }

   /**
    * Called from the source to get an OutputStream that serves a waiting GET request.
    * @param  size is the expected size; if null, then size is unknown.
    * @return the OutputStream, or null if no request is waiting or the response stream is unavailable
    */
   @Override
   TransferOutputStream getOutputStream(final Long size) {
      // Set before polling, so sizeInBytes is updated even when no GET is waiting and null is
      // returned.
      sizeInBytes = size;
      final AsyncContext ctx = waitingRequests.poll();
      if (ctx != null) {
         // Disable the timeout because the remote end is directly waiting on a response
         disableTimeout(ctx);
         final HttpServletRequest request = (HttpServletRequest) ctx.getRequest();
         final HttpServletResponse response = (HttpServletResponse) ctx.getResponse();
         if (size != null) {
            // Omitted when size is null, which leaves the servlet container to choose the framing.
            response.addHeader("Content-Length", String.valueOf(size));
         }
         response.setContentType("application/binary");
         // Ask browsers to download the content rather than render it.
         response.addHeader("Content-Disposition", "attachment");
         // Stops browsers guessing a content type from the data instead of using the binary type
         // declared above.
         response.addHeader("X-Content-Type-Options", "nosniff");

         final ServletOutputStream outputStream;
         try {
            // Get response output stream and pass it on
            outputStream = response.getOutputStream();
         } catch (IOException e) {
            logger.error("Session {}: Unable to get response data stream for transfer from {}: {}",
                         item.getSession().getId(), request.getRequestURI(), e.getMessage());
            try {
               response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                       "Error sending response data stream: " + e.getMessage());
            } catch (IOException ex) {
               logger.error("Error sending response: {}", ex.getMessage(), ex);
            }
            error = this.createTransferError(TransferError.Kind.IO, "Unable to get response data stream");
            // Fail the write operation; the transfer may be retried.
            ctx.complete();
            return null;
         }

         logger.debug("Session {}: Returning served output stream for {}, SIZE {}",
                      item.getSession().getId(), item.getName(), size);
         // Checksum of the bytes sent; it is handed to the endpoint in close().
         final MessageDigest digest = TransferUtils.getDigest(checksumAlgorithm);
         transferActive = true;
         return new TransferOutputStream(outputStream, this, digest, getTransferThrottle()) {
            @Override
            public void close() throws IOException {
               try {
                  // A close failure is recorded as a transfer error instead of being thrown. The
                  // finally block then still completes the request.
                  output.close();
                  logger.info("Session {}: Done sending {}, {} bytes sent", item.getSession().getId(), 
                              request.getRequestURI(), bytesTransferred);
                  response.setStatus(HttpServletResponse.SC_OK);
               } catch (IOException e) {
                  logger.error("Error closing response: {}", e.getMessage(), e);
                  error = createTransferError(TransferError.Kind.IO, "Unable to close response stream");
               } finally {
                  // Always applied, even after a failed close, and before the request is
                  // completed.
                  endpoint.updateChecksum(digest);
                  ctx.complete();
                  endpoint.setTransferDone();
               }
            }

            @Override
            public void flush() throws IOException {
               try {
                  // Flush errors are recorded, not rethrown, so the writer keeps going and the
                  // stored error surfaces afterwards.
                  output.flush();
               } catch (IOException ex) {
                  logger.error("Error flushing response: {}", ex.getMessage(), ex);
                  error = createTransferError(TransferError.Kind.IO,
                      "Unable to flush content to output stream: " + ex.getMessage());
               }
            }
         };
      } else {
         return null;
      }
   }

   /**
    * Aborts the next waiting request, if any, with an internal server error response.
    */
   public void abortWaitingRequest() {
      // Aborts one request per call; callers wanting to clear the queue must repeat the call until
      // it is empty.
      final AsyncContext ctx = waitingRequests.poll();
      if (ctx == null) {
         // No more waiting requests.
         return;
      }
      final HttpServletResponse response = (HttpServletResponse) ctx.getResponse();
      try {
         response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      } catch (IOException e) {
         logger.error("Error sending response: {}", e.getMessage(), e);
      } finally {
         ctx.complete();
      }
   }

   ////////////////////////////////////////////////////////////////////////////////////////////
   /// Implementation of javax.servlet.AsyncListener
   /**
    * The embedded server schedules a request's timeout once the request waits, and setTimeout
    * alone does not cancel what it scheduled, so the scheduled timeout is cancelled too.
    */
   private static void disableTimeout(final AsyncContext ctx) {
      ctx.setTimeout(0);
      if (ctx instanceof AsyncContextState) {
         ((AsyncContextState) ctx).getHttpChannelState().getAsyncContextEvent().cancelTimeoutTask();
      }
   }

   @Override
   public void onComplete(AsyncEvent event) throws IOException {
   }

   @Override
   public void onTimeout(AsyncEvent event) throws IOException {
      // A timed-out request leaves the queue, so no transfer polls it and it no longer counts
      // toward the size limit or readiness.
      final AsyncContext ctx = event.getAsyncContext();
      waitingRequests.remove(ctx);
      final HttpServletResponse response = (HttpServletResponse) ctx.getResponse();

      // The log reports the configured timeout in whole seconds, so 30500 ms shows as 30.
      logger.debug("Session {}: Execution of transfer of {} timed out after {} seconds in executor queue.",
                   item.getSession().getId(),
                   item.getName(),
                   TimeUnit.MILLISECONDS.toSeconds(
                           item.getSession().getService().getHttpRequestAsyncTimeoutMs()));
      response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
              "The server is busy. Please try again later.");
      ctx.complete();
   }

   @Override
   public void onError(AsyncEvent event) throws IOException {
   }

   @Override
   public void onStartAsync(AsyncEvent event) throws IOException {
   }

}
