/*
 * Routes HTTP transfer requests to the endpoints of transfer items managed by the transfer
 * service. GET and HEAD go to the item's HTTP server target endpoint for download, while POST and
 * PUT go to the item's source endpoint for upload, provided that source is an HTTP server
 * endpoint. Each request is resolved by splitting its path info into a session id and a filename,
 * looking up the session, then the item in it. The shared transferService field is filled by
 * autowiring or, failing that, by init from the Spring web context. A missing item yields 404 and
 * an unsuitable endpoint yields 405.
 */
package com.vmware.transfer.servlet;

import com.vmware.transfer.impl.HttpServerEndpointImpl;
import com.vmware.transfer.impl.TransferEndpointImpl;
import com.vmware.transfer.impl.TransferItemImpl;
import com.vmware.transfer.impl.TransferServiceImpl;
import com.vmware.transfer.impl.TransferSessionImpl;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class HttpTransferServlet extends HttpServlet {
   private static final long serialVersionUID = 1L;
   private static final Logger logger = LoggerFactory.getLogger(HttpTransferServlet.class);
   /**
    * Every lookup dereferences this field, so it must be set before any request is handled; init
    * supplies it when injection has not happened.
    */
   @Autowired
   private TransferServiceImpl transferService;
   /**
    * Connects Servlet to the transfer subsystem
    */
   public HttpTransferServlet() {
      super();
   }

   /**
    * Initialise the servlet
    */
   public void init(ServletConfig config) throws ServletException {
      // Called first so that getServletContext, used for the Spring lookup below, has the servlet
      // config available.
      super.init(config);
      // Find transfer service from spring context
      if (transferService == null) {
         BeanFactory context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
         // The bean is looked up by the fixed name "transferService" and cast to the
         // implementation class.
         transferService = (TransferServiceImpl)context.getBean("transferService");
         if (transferService == null) {
            throw new ServletException("Unable to find Transfer Service bean");
         }
      }
   }

   /*
    * (non-Javadoc)
    * HEAD implementation. Passes request to doHeadOrGetInt
    */
   protected void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      // The false flag lets the endpoint tell a HEAD request apart from a GET when it handles the
      // download.
      doHeadOrGetInt(request, response, false);
   }
   /*
    * (non-Javadoc)
    * GET implementation. Passes request to doHeadOrGetInt
    */
   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      doHeadOrGetInt(request, response, true);
   }
   /*
    * (non-Javadoc)
    * POST implementation. Passes request to doPostOrPutInt
    */
   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      doPostOrPutInt(request, response, false);
   }
   /*
    * (non-Javadoc)
    * PUT implementation. Passes request to doPostOrPutInt
    */
   @Override
   protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      doPostOrPutInt(request, response, true);
   }
   /**
    * HEAD and GET implementation
    */
   private void doHeadOrGetInt(HttpServletRequest request, HttpServletResponse response, boolean isGet) throws IOException, ServletException {
      logger.debug("Request from {}: {} {}", new Object[] { request.getRemoteAddr(), (isGet ? "GET" : "HEAD"), request.getRequestURI() });
      // A null item covers every lookup failure: bad path, unknown session, or unknown filename.
      TransferItemImpl transferItem = lookupTransferItem(request);
      if (transferItem == null) {
         logger.debug("{} request for {} failed: Not found", (isGet ? "GET" : "HEAD"), request.getRequestURI());
         response.sendError(HttpServletResponse.SC_NOT_FOUND);
         return;
      }
      HttpServerEndpointImpl targetEndpoint = transferItem.getHttpServerTargetEndpoint();
      // The item exists but cannot be served over HTTP, so the answer is 405 rather than 404.
      if (targetEndpoint == null) {
         logger.debug("{} request for {} failed: Item has no HTTP server target endpoints", (isGet ? "GET" : "HEAD"), request.getRequestURI());
         response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
         return;
      }
      targetEndpoint.handleDownload(request, response, isGet);
   }
   /**
    * POST and PUT implementation
    */
   private void doPostOrPutInt(HttpServletRequest request, HttpServletResponse response, boolean isPut) throws IOException {
      logger.debug("Request from {}: {} {}", new Object[] { request.getRemoteAddr(), (isPut ? "PUT" : "POST"), request.getRequestURI() });
      TransferItemImpl transferItem = lookupTransferItem(request);
      if (transferItem == null) {
         logger.debug("{} request for {} failed: Not found", (isPut ? "PUT" : "POST"), request.getRequestURI());
         response.sendError(HttpServletResponse.SC_NOT_FOUND);
         return;
      }
      TransferEndpointImpl sourceEndpoint = transferItem.getSource();
      // The instanceof test is also false for a null source, so an item without a source is
      // answered with 405 as well.
      if (!(sourceEndpoint instanceof HttpServerEndpointImpl)) {
         logger.debug("{} request for {} failed: Item source is not HTTP server endpoint", (isPut ? "PUT" : "POST"), request.getRequestURI());
         response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
         return;
      }
      ((HttpServerEndpointImpl)sourceEndpoint).handleUpload(request, response, isPut);
   }
   /**
    * Look up transfer session and item from request URI
    */
   private TransferItemImpl lookupTransferItem(HttpServletRequest request) {
      // Path info is the part of the URI after the servlet mapping; it is null when the request
      // targets the mapping itself.
      String pathComponent = request.getPathInfo();
      if (pathComponent == null) {
         logger.warn("Unable to parse request URI. Missing session component: " + request.getRequestURI());
         return null;
      }
      // Path info normally begins with "/", so this index is usually 0.
      int slashBeforeSessionComponent = pathComponent.indexOf("/");
      if (slashBeforeSessionComponent == -1) {
         logger.warn("Unable to parse request URI. Missing session component: " + request.getRequestURI());
         return null;
      }
      int slashBeforeFilenameComponent = pathComponent.indexOf("/", slashBeforeSessionComponent + 1);
      if (slashBeforeFilenameComponent == -1) {
         logger.warn("Unable to parse request URI. Missing filename component: " + request.getRequestURI());
         return null;
      }
      // For path info "/abc123/dir/file.vmdk", the two slashes are at 0 and 7, giving session id
      // "abc123" and filename "dir/file.vmdk".
      String sessionId = pathComponent.substring(slashBeforeSessionComponent + 1, slashBeforeFilenameComponent);
      String filename  = pathComponent.substring(slashBeforeFilenameComponent + 1); /* Filename can itself contain '/' */
      // Session ids in the URI omit the "urn:transfer:" prefix, which is added here before the
      // service lookup.
      TransferSessionImpl session = transferService.getSession("urn:transfer:" + sessionId);
      if (session == null) {
         logger.warn("Transfer session " + sessionId + " not found");
         return null;
      }
      // The filename is the whole remainder of the path, slashes included; a null result from
      // getItem reaches the caller as 404.
      return session.getItem(filename);
   }
}
