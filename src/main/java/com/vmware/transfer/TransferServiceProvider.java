/*
 * Declares the service's contract in three groups. The session and item operations return nothing
 * and deliver their outcome through the AsyncContext they receive, each typed by what the call
 * yields. Two schedulers run transfer work. The remaining members are tuning values and HTTP and
 * HTTPS proxy settings, where each proxy setter pairs with the getter of the same name.
 */
package com.vmware.transfer;

import com.vmware.vapi.bindings.server.AsyncContext;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The transfer service: its remote operations on sessions and items, and the settings its
 * endpoints read.
 */
public interface TransferServiceProvider {

   URI getServiceUri();

   ScheduledExecutorService getTransferExecutor();

   ScheduledExecutorService getPriorityTransferExecutor();

   /**
    * Creates a session from the items and yields a String through the context; every other session
    * and item call takes a sessionId.
    */
   void createSession(String clientToken, List<TransferItem> items, AsyncContext<String> asyncContext);

   void releaseSession(String sessionId, AsyncContext<Void> asyncContext);

   void renewSession(String sessionId, AsyncContext<Boolean> asyncContext);

   void getItemState(String sessionId, String itemName, AsyncContext<TransferItemState> asyncContext);

   void getItemStates(String sessionId, AsyncContext<List<TransferItemState>> asyncContext);

   void addItems(String sessionId, List<TransferItem> items, AsyncContext<Void> asyncContext);

   void removeItems(String sessionId, List<String> itemNames, AsyncContext<Void> asyncContext);

   /**
    * setItemSource replaces one item's source, while addItemTargets and removeItemTargets change
    * its targets, the latter naming them by URI.
    */
   void setItemSource(String sessionId, String itemName, TransferEndpoint source,
                      AsyncContext<Void> asyncContext);

   void addItemTargets(String sessionId, String itemName, List<TransferEndpoint> targets,
                       AsyncContext<Void> asyncContext);

   void removeItemTargets(String sessionId, String itemName, List<URI> targetUris,
                          AsyncContext<Void> asyncContext);

   /**
    * The int getters from here to getSystemBusyMaxTransferRetries supply tuning values, each in
    * the unit its name carries.
    */
   int getTransferItemBufferSize();

   int getTransferItemTargetOutputFlushIntervalSeconds();

   int getHttpClientEndpointTransferBufferSize();

   int getHttpClientEndpointSocketBufferSize();

   int getNfcSocketTimeoutMs();

   int getNfcEagerDiskWriteTimeoutMs();

   int getHttpSocketTimeoutMs();

   int getHttpRequestAsyncTimeoutMs();

   int getDataStoreQueryTimeoutInSeconds();

   boolean isCopyOptimizationEnabled();

   int getSystemBusyMaxTransferRetries();

   /**
    * The proxy host and port are set and read separately for HTTP and HTTPS.
    */
   void setHttpProxyHost(String httpProxyHost);

   void setHttpProxyPort(int httpProxyPort);

   void setHttpsProxyHost(String httpsProxyHost);

   void setHttpsProxyPort(int httpsProxyPort);

   String getHttpProxyHost();

   int getHttpProxyPort();

   String getHttpsProxyHost();

   int getHttpsProxyPort();
}
