package com.vmware.transfer.impl;

import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferError;
import com.vmware.transfer.impl.vc.TsVcConnectionManager;
import com.vmware.vim.binding.impl.vim.SessionManager_Impl;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;

import lombok.SneakyThrows;

import org.apache.http.conn.scheme.Scheme;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoint implementation for uploading or downloading data from
 * or to vCenter via the ds: uri scheme.
 */
public class VcDatastoreEndpointImpl extends HttpClientEndpointImpl {
   private static final Logger logger = LoggerFactory.getLogger(VcDatastoreEndpointImpl.class);
   private TsVcConnectionManager vcConnectionManager;
   private String uriString;
   private boolean usePost;

   public VcDatastoreEndpointImpl(TransferEndpoint endpoint, TransferItemImpl item) {
      super(endpoint, item);
   }

   /**
    * Normalises the uri to the ds: form, installs the HTTPS scheme, and looks up the connection
    * manager needed for service tickets before the superclass initialises.
    */
   @Override
   protected void initInt() {
      assert uri != null; // It is upper layers responsibility to create this endpoint with valid uri
      uriString = uri.toString();
      if("httpnfc".equalsIgnoreCase(uri.getScheme())) {
         // an "httpnfc" uri is turned into a "ds" uri
         uriString = uriString.replaceFirst("httpnfc", "ds");
      }
      assert uriString.startsWith("ds:");

      // Setup SSL connection handling strategy and scheme
      Scheme scheme = configureHttpsTrustStrategyAndScheme();
      // Register a scheme for this mini http client. Note that a new scheme
      // will override any scheme it may already be using
      registerScheme(scheme);

      // The VC connection manager is needed to acquire the service tickets from vCenter.
      vcConnectionManager = item.getSession().getService().beanFactory
            .getBean(TsVcConnectionManager.class);
      // A missing connection manager does not throw here; it records a transfer error and
      // initialisation continues.
      if (vcConnectionManager == null) {
         logger.error("Session {}: Missing VC connection manager", item.getSession().getId());
         error = createTransferError(TransferError.Kind.OTHER, "Unable to connect to vCenter");
      }
      super.initInt();
   }

   @Override
   public void updateEndpointInt(TransferEndpoint updatedEndpoint) {
      super.updateEndpointInt(updatedEndpoint);
      Boolean isPost = updatedEndpoint.getUseHttpPost();
      // A null flag counts as false, so uploads use PUT unless POST is explicitly requested.
      usePost = isPost != null && isPost.booleanValue() == true;
   }

   @Override
   protected String resolveUri(boolean isUpload) {
      // Each resolution acquires a fresh ticket; its id is the URL actually used.
      SessionManager.GenericServiceTicket ticket = getTicket(isUpload);
      logger.debug("Session {}: Uploading to server URL: {}", item.getSession().getId(), ticket.getId());
      // The server certificate is pinned to the thumbprint from the ticket, so the trust strategy
      // must be set before the request is sent.
      trustStrategy.setExpectedThumbprint(ticket.getSslThumbprint());
      return ticket.getId();
   }

   @SneakyThrows
   private SessionManager.GenericServiceTicket getTicket(boolean isUpload) {
      // The vim handle is closed when the ticket has been obtained; @SneakyThrows lets checked
      // exceptions from vCenter propagate unchanged.
      try (VcVimHandle vimHandle = vcConnectionManager.createVcVimHandle()) {
         SessionManager sessionManager = vimHandle.getServiceStubFactory().getSessionManager();
         SessionManager_Impl.HttpServiceRequestSpecImpl requestSpec = new SessionManager_Impl.HttpServiceRequestSpecImpl();
         requestSpec.setUrl(uriString);
         // The HTTP method in the ticket request must match the one later used with the ticket:
         // POST or PUT for uploads, GET for downloads.
         if (isUpload) {
            if (usePost) {
               requestSpec.setMethod(SessionManager.HttpServiceRequestSpec.Method.httpPost.name());
            } else {
               requestSpec.setMethod(SessionManager.HttpServiceRequestSpec.Method.httpPut.name());
            }
         } else {
            requestSpec.setMethod(SessionManager.HttpServiceRequestSpec.Method.httpGet.name());
         }
         SessionManager.GenericServiceTicket ticket = sessionManager.acquireGenericServiceTicket(requestSpec);
         return ticket;
      }
   }
}
