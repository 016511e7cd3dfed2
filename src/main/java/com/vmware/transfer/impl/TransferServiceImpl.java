/*
 * Keeps transfer sessions in memory and routes the remote service calls to them; each session
 * lives under a "urn:transfer:" URI built from a random UUID. A second map ties client tokens to
 * session URIs so that repeated creates with one token return the same session. afterPropertiesSet
 * must run first: it builds the two daemon transfer pools, reads proxy, NFC, throttling and retry
 * settings, and schedules a one-minute sweep that releases idle sessions. Each per-session call
 * looks the session up through getSession, which also renews it, then delegates to
 * TransferSessionImpl and reports a missing session or item as NotFound through the async context.
 * destroy shuts down both pools.
 */
package com.vmware.transfer.impl;

import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferItem;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferServiceProvider;
import com.vmware.transfer.config.ConfigKey;
import com.vmware.transfer.config.TsConfiguration;
import com.vmware.transfer.config.server.ServerSettings;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.concurrent.BackgroundExecutorService;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vsphere.vcde.diagnostics.Unit;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/*
 * An implementation of the TransferService interface
 */
@Service("transferService")
public class TransferServiceImpl implements TransferServiceProvider,
                                            InitializingBean,
                                            DisposableBean {

   private static final Logger logger = LoggerFactory.getLogger(TransferServiceImpl.class);

   /**
    * Session keys are this prefix plus the UUID; releaseExpiredSessions rebuilds the key the same
    * way, so both places must stay in step.
    */
   private static final String TRANSFER_ID_PREFIX = "urn:transfer:";
   private static final String TS_DATA_CONTEXT_PATH = "data/";

   private static final String DATASTORE_QUERY_TIMEOUT_KEY = "transfersvc.datastoreBrowser.queryTimeoutSeconds";

   /**
    * One minute, used when the datastore query timeout key is absent.
    */
   private static final int DEFAULT_DATASTORE_QUERY_TIMEOUT_SECONDS = 1 * 60;

   // Number of times to retry a transfer if the source datastore reports that the
   // system is busy with pending transfers.
   private static final int DEFAULT_SYSTEM_BUSY_TRANSFER_MAX_RETRIES = 10000;

   /**
    * Client token to session URI; filled by createSession and emptied on release, expiry or failed
    * initialisation, so a token maps to at most one live session.
    */
   private final ConcurrentMap<String, String> clientTokenMap =
                                   new ConcurrentHashMap<String, String>();

   /**
    * Session URI to session; removing from this map is what decides which caller (release or
    * sweep) gets to release a session.
    */
   private final ConcurrentHashMap<String, TransferSessionImpl> transferSessions =
         new ConcurrentHashMap<String, TransferSessionImpl>();

   /**
    * These three are static, so each afterPropertiesSet call writes them for every instance;
    * before that they read false, 0 and 0.
    */
   private static boolean enableCopyOptimization = false;
   private static int systemBusyTransferMaxRetries;
   private static int dataStoreQueryTimeoutInSeconds;

   /**
    * Feeds the total-sessions counter and the active-sessions gauge in createSession and
    * releaseSession.
    */
   private static final DiagnosticsLogger diagnostics = DiagnosticsLoggerFactory.getInstance()
                                                                                .getLogger(ComponentType.TS);

   @Autowired
   BeanFactory beanFactory;

   @Autowired
   ConfigurationService configurationService;

   @Autowired
   TsConfiguration tsConfiguration;

   @Autowired
   @Qualifier("tsServerSettings")
   private ServerSettings serverSettings;

   /**
    * Created in afterPropertiesSet, so the executor getters return null before it runs.
    */
   private ScheduledThreadPoolExecutor transferExecutor;

   private ScheduledThreadPoolExecutor priorityTransferExecutor;
   @Autowired
   private BackgroundExecutorService scheduledExecutor;

   /**
    * Built by configureThrottling from the total bandwidth setting.
    */
   private TransferThrottle transferThrottle;

   /**
    * Loaded from configuration at init and overwritten by the setters below.
    */
   private String httpProxyHost = null;
   private int httpProxyPort;

   private String httpsProxyHost = null;
   private int httpsProxyPort;

   /**
    * {@inheritDoc}
    */
   @Override
   public void afterPropertiesSet() throws Exception {
      // ScheduledThreadPoolExecutor never grows past its core size, so this value caps the number
      // of transfer threads.
      int threadPoolSize = tsConfiguration.getInt(ConfigKey.TRANSFER_THREADS_POOL_SIZE);
      logger.debug("Max main thread pool size: {}", threadPoolSize);

      // Daemon threads keep the pool from holding the JVM open, and the name gets a prefix, e.g.
      // "transferService-pool-1-thread-1".
      final ThreadFactory tsThreadFactory = new ThreadFactory() {
         private final ThreadFactory parent = Executors.defaultThreadFactory();

         @Override
         public Thread newThread(final Runnable r) {
            final Thread t = parent.newThread(r);
            t.setDaemon(true);
            t.setName(new StringBuilder("transferService-").append(t.getName())
                                                           .toString());
            return t;
         }
      };

      transferExecutor = new ScheduledThreadPoolExecutor(threadPoolSize, tsThreadFactory);
      // allowCoreThreadTimeOut rejects a zero keep-alive time, so setting one minute first keeps
      // the next call valid.
      transferExecutor.setKeepAliveTime(1, TimeUnit.MINUTES);
      // Lets idle core threads exit after a minute, so an idle service holds no transfer threads.
      transferExecutor.allowCoreThreadTimeOut(true);

      // threads of TS priority thread pool will be instantiated on demand.
      final ThreadFactory tsPriorityThreadFactory = new ThreadFactory() {
         private final ThreadFactory parent = Executors.defaultThreadFactory();

         @Override
         public Thread newThread(final Runnable r) {
            final Thread t = parent.newThread(r);
            t.setDaemon(true);
            t.setName(new StringBuilder("transferService-priority-").append(t.getName())
                                                                    .toString());
            return t;
         }
      };
      int priorityThreadPoolSize = tsConfiguration.getInt(ConfigKey.PRIORITY_TRANSFER_THREADS_POOL_SIZE);
      logger.debug("Max priority thread pool size: {}", priorityThreadPoolSize);

      // Same setup as the main pool but with its own size and thread name prefix, so priority work
      // is not queued behind ordinary transfers.
      priorityTransferExecutor = new ScheduledThreadPoolExecutor(priorityThreadPoolSize,
                                                                 tsPriorityThreadFactory);
      priorityTransferExecutor.setKeepAliveTime(1, TimeUnit.MINUTES);
      priorityTransferExecutor.allowCoreThreadTimeOut(true);

      // Runs the sweep one minute after start and then one minute after each run ends; the catch
      // matters because a periodic task that throws gets no further runs.
      scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
         @Override
         public void run() {
            try {
               releaseExpiredSessions();
            } catch (Exception t) {
               logger.error("Error expiring transfer sessions", t);
            }
         }
      }, 1, 1, TimeUnit.MINUTES);


      // Proxy host and port come from transfer configuration; the system properties are only
      // logged below.
      this.httpProxyHost = tsConfiguration.get(ConfigKey.TRANSFER_HTTP_CLIENT_HTTP_PROXY_HOST);
      this.httpProxyPort = tsConfiguration.getInt(ConfigKey.TRANSFER_HTTP_CLIENT_HTTP_PROXY_PORT);

      this.httpsProxyHost = tsConfiguration.get(ConfigKey.TRANSFER_HTTP_CLIENT_HTTPS_PROXY_HOST);
      this.httpsProxyPort = tsConfiguration.getInt(ConfigKey.TRANSFER_HTTP_CLIENT_HTTPS_PROXY_PORT);

      // Log proxy settings
      logger.debug("System http proxy {}:{}, system https proxy {}:{}", System.getProperty("http.proxyHost"),
               System.getProperty("http.proxyPort"), System.getProperty("https.proxyHost"),
               System.getProperty("https.proxyPort"));

      logger.debug("Configured http proxy {}:{}, https proxy {}:{}", httpProxyHost, httpProxyPort, httpsProxyHost,
               httpsProxyPort);

      // Only the text "false", in any case, disables NFC; any other value, e.g. "no", leaves it
      // on.
      String useNfcCfg = configurationService.getString("transfersvc.useNfc", "true");
      if (useNfcCfg.equalsIgnoreCase("false")) {
         logger.debug("Disabling NFC. Datastore endpoints will use HttpNfc");
         TransferEndpointFactory.disableNfc();
      }

      // Defaults to true when the key is absent.
      enableCopyOptimization = configurationService.getBoolean("transfersvc.enableCopyOptimization", true);
      if (enableCopyOptimization) {
         logger.info("Using transfer optimization through NfcManager or direct file copies");
      }

      configureThrottling();

      // Falls back to 10000 retries when not configured.
      systemBusyTransferMaxRetries = configurationService.getInt("transfersvc.busy.transfer.maxRetries",
                                                                 DEFAULT_SYSTEM_BUSY_TRANSFER_MAX_RETRIES);
      logger.info("Maximum system busy transfer retries: {}", systemBusyTransferMaxRetries);

      // Falls back to 60 seconds; the getter returns this cached value rather than reading
      // configuration again.
      dataStoreQueryTimeoutInSeconds = configurationService.getInt(DATASTORE_QUERY_TIMEOUT_KEY,
                                                                   DEFAULT_DATASTORE_QUERY_TIMEOUT_SECONDS);
      logger.info("DataStoreBrowser query timeout is {} seconds", dataStoreQueryTimeoutInSeconds);
   }

   /**
    * Configures traffic bandwidth on this host.
    */
   private void configureThrottling() {
      // Bandwidth on this host.
      int totalBandwidthMbit = tsConfiguration.getInt(ConfigKey.TRANSFER_THROTTLING_BANDWIDTH_TOTAL);

      // The total bandwidth is passed in megabits as read from configuration.
      transferThrottle = new TransferThrottle(totalBandwidthMbit);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void destroy() throws Exception {
      // shutdown stops new submissions without waiting; the session sweep runs on the injected
      // scheduledExecutor and is not touched here.
      transferExecutor.shutdown();
      priorityTransferExecutor.shutdown();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public URI getServiceUri() {
      // A configured override wins; when the key is unset the public base URI from server settings
      // is used.
      final String overriddenUrl = configurationService.getString("transfersvc.base.url");

      final URI baseUrl;
      if (overriddenUrl != null) {
         try {
            baseUrl = new URI(overriddenUrl);
         } catch (URISyntaxException e) {
            // The checked syntax error is wrapped, so callers see an unchecked exception naming
            // the bad value.
            throw new RuntimeException("Malformed URL in transfersvc.base.url: " + overriddenUrl, e);
         }
      } else {
         baseUrl = serverSettings.getTransferPublicBaseUri();
      }

      return baseUrl.resolve(TS_DATA_CONTEXT_PATH);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ScheduledExecutorService getTransferExecutor() {
      return transferExecutor;
   }

   @Override
   public ScheduledExecutorService getPriorityTransferExecutor() {
      return priorityTransferExecutor;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void createSession(final String clientToken, final List<TransferItem> items,
                             final AsyncContext<String> asyncContext) {

      // First check if there is already a session created for
      // this client token
      final String sessionId = UUID.randomUUID()
                                   .toString();
      // The URI handed to clients, e.g. "urn:transfer:" followed by the UUID; it is also the key
      // in transferSessions.
      final String newSessionUri = new StringBuilder(TRANSFER_ID_PREFIX).append(sessionId)
                                                                        .toString();

      // putIfAbsent makes create idempotent per client token: a second call with the same token
      // gets back the first session URI, and the freshly generated id is discarded. The token is
      // freed when that session is released or expires, or fails to initialise, so a token reused
      // after that gets a new session.
      final String oldSessionUri = clientTokenMap.putIfAbsent(clientToken, newSessionUri);
      if (oldSessionUri != null) {
         logger.info("Found existing transfer session {} for client token {}",
                     oldSessionUri, clientToken);
         asyncContext.setResult(oldSessionUri);
         return;
      }

      // The session bean is fetched only after the token is claimed, so a duplicate create never
      // builds a second session.
      final TransferSessionImpl session = beanFactory.getBean(TransferSessionImpl.class);

      try {
         // The session gets this service so it can reach the executors and settings exposed here.
         session.initByCreate(sessionId, clientToken, items, this);
      } catch (RuntimeException e) {
         // a session that failed to initialise is never stored: free its token
         clientTokenMap.remove(clientToken, newSessionUri);
         throw e;
      }

      // Stored only after initialisation succeeds; a concurrent create with the same token can
      // already hold this URI, and lookups by it find nothing until this put.
      transferSessions.put(newSessionUri, session);
      // The counter counts every session ever created; the gauge samples the current map size.
      diagnostics.increment("ts.transfersessions.total", Unit.COUNTER);
      diagnostics.sample("ts.transfersessions.active", Unit.COUNT,
                         transferSessions.size());

      logger.debug("Created transfer session {}", session.getId());

      // Return URI to caller
      asyncContext.setResult(newSessionUri);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void releaseSession(final String sessionId, final AsyncContext<Void> asyncContext) {
      // Removing first means a sweep running at the same time cannot also release this session.
      final TransferSessionImpl session = transferSessions.remove(sessionId);

      // Sampled after the removal so the gauge reflects the smaller map.
      diagnostics.sample("ts.transfersessions.active", Unit.COUNT,
                         transferSessions.size());

      // Unknown or already expired ids still complete with a null result rather than an error.
      if (session == null) {
         // Session might have expired
         logger.debug("Attempted to release non-existing transfer session {}",
                      sessionId);
      } else {
         releaseSessionInt(session);
      }

      asyncContext.setResult(null);
   }

   /**
    * Shared by explicit release and the sweep; the caller must already have removed the session
    * from transferSessions.
    */
   private void releaseSessionInt(final TransferSessionImpl session) {
      // remove mapping
      String clientToken = session.getClientToken();
      // ConcurrentHashMap rejects null keys, so a session without a token skips the removal.
      if (clientToken != null) {
         clientTokenMap.remove(clientToken);
      }
      // The token is freed before release, so a new create with it gets a fresh session.
      session.release();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void renewSession(final String sessionId, final AsyncContext<Boolean> asyncContext) {

      // getSession already renews a found session; an unknown id yields false rather than a
      // NotFound error.
      final TransferSessionImpl session = getSession(sessionId);

      if (session != null) {
         session.renew();
         asyncContext.setResult(true);
      } else {
         // Session does not exist
         asyncContext.setResult(false);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void getItemState(final String sessionId, final String itemName,
                            final AsyncContext<TransferItemState> asyncContext) {
      // Two NotFound forms: one when the session is unknown, one when the session has no item by
      // that name.
      final TransferSessionImpl session = getSession(sessionId);

      if (session == null) {
         asyncContext.setError(createNotFoundError(sessionId));
         return;
      }

      // A null state from the session is taken to mean the item does not exist.
      final TransferItemState itemState = session.getItemState(itemName);
      if (itemState == null) {
         asyncContext.setError(createNotFoundError(sessionId, itemName));
         return;
      }
      asyncContext.setResult(itemState);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void getItemStates(final String sessionId, final AsyncContext<List<TransferItemState>> asyncContext) {

      // The lookup renews the session even though this call only reads it.
      final TransferSessionImpl session = getSession(sessionId);

      if (session == null) {
         asyncContext.setError(createNotFoundError(sessionId));
         return;
      }

      asyncContext.setResult(session.getItemStates());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void addItems(final String sessionId, final List<TransferItem> items,
                        final AsyncContext<Void> asyncContext) {
      // The lookup renews the session before the items are added.
      final TransferSessionImpl session = getSession(sessionId);

      if (session == null) {
         asyncContext.setError(createNotFoundError(sessionId));
         return;
      }

      // Whatever the session throws on bad items propagates to the caller instead of going to the
      // async context.
      session.addItems(items);

      asyncContext.setResult(null);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void removeItems(final String sessionId, final List<String> itemNames,
                           final AsyncContext<Void> asyncContext) {
      // An unknown session gives NotFound; unknown item names are left to the session to handle.
      final TransferSessionImpl session = getSession(sessionId);

      if (session == null) {
         asyncContext.setError(createNotFoundError(sessionId));
         return;
      }

      session.removeItems(itemNames);

      asyncContext.setResult(null);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setItemSource(final String sessionId, final String itemName,
                             final TransferEndpoint source, final AsyncContext<Void> asyncContext) {
      // Same lookup and NotFound pattern as the other item calls.
      final TransferSessionImpl session = getSession(sessionId);

      if (session == null) {
         asyncContext.setError(createNotFoundError(sessionId));
         return;
      }

      session.setSource(itemName, source);

      asyncContext.setResult(null);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void addItemTargets(final String sessionId, final String itemName,
                              final List<TransferEndpoint> targets,
                              final AsyncContext<Void> asyncContext) {
      // Targets are passed through unchanged to the session for the named item.
      final TransferSessionImpl session = getSession(sessionId);

      if (session == null) {
         asyncContext.setError(createNotFoundError(sessionId));
         return;
      }

      session.addTargets(itemName, targets);

      asyncContext.setResult(null);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void removeItemTargets(final String sessionId, final String itemName,
                                 final List<URI> targetUris, final AsyncContext<Void> asyncContext) {
      // Targets to remove are named by URI, unlike addItemTargets, which takes full endpoints.
      final TransferSessionImpl session = getSession(sessionId);

      if (session == null) {
         asyncContext.setError(createNotFoundError(sessionId));
         return;
      }

      session.removeTargets(itemName, targetUris);

      asyncContext.setResult(null);
   }

   /**
    * Gets a TransferSession object, with a timestamp that is updated upon this method
    * being called
    *
    * @param sessionId
    * @return null if session does not exist.
    */
   public TransferSessionImpl getSession(final String sessionId) {

      // Every lookup counts as activity: renewing pushes back the time at which the sweep would
      // expire the session.
      final TransferSessionImpl result = transferSessions.get(sessionId);
      if (result != null) {
         result.renew();
      }

      return result;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public int getTransferItemBufferSize() {
      // Read from configuration on every call rather than cached at init.
      return tsConfiguration.getInt(ConfigKey.TRANSFER_ITEM_BUFFER_SIZE);
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public int getTransferItemTargetOutputFlushIntervalSeconds() {
      return tsConfiguration.getInt(ConfigKey.TRANSFER_ITEM_TARGET_FLUSH_INTERVAL);
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public int getHttpClientEndpointTransferBufferSize() {
      return tsConfiguration.getInt(ConfigKey.TRANSFER_HTTP_CLIENT_BUFFER_SIZE);
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public int getHttpClientEndpointSocketBufferSize() {
      return tsConfiguration.getInt(ConfigKey.TRANSFER_HTTP_CLIENT_SOCKET_BUFFER_SIZE);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getNfcSocketTimeoutMs() {
      // Configured in seconds and returned in milliseconds, e.g. 30 gives 30000; int arithmetic
      // overflows above about 2147483 seconds.
      return 1000 * tsConfiguration.getInt(ConfigKey.TRANSFER_NFC_SOCKET_TIMEOUT);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getNfcEagerDiskWriteTimeoutMs() {
      return 1000 * tsConfiguration.getInt(ConfigKey.TRANSFER_NFC_EAGER_DISK_WRITE_TIMEOUT);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getHttpSocketTimeoutMs() {
      return 1000 * tsConfiguration.getInt(ConfigKey.TRANSFER_HTTP_SOCKET_TIMEOUT);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getHttpRequestAsyncTimeoutMs() {
      return 1000 * tsConfiguration.getInt(ConfigKey.TRANSFER_HTTP_REQUEST_TIMEOUT);
   }

   @Override
   public int getDataStoreQueryTimeoutInSeconds() {
      // Returns the value cached in afterPropertiesSet, 0 if it has not run.
      return dataStoreQueryTimeoutInSeconds;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isCopyOptimizationEnabled() {
      // Static flag set in afterPropertiesSet from configuration.
      return enableCopyOptimization;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getSystemBusyMaxTransferRetries() {
      // Static value set in afterPropertiesSet, 10000 when not configured.
      return systemBusyTransferMaxRetries;
   }


   @Override
   public void setHttpProxyHost(String httpProxyHost) {
      // Overwrites the value loaded in afterPropertiesSet; a later afterPropertiesSet would load
      // it again.
      this.httpProxyHost = httpProxyHost;
   }

   @Override
   public void setHttpProxyPort(int httpProxyPort) {
      this.httpProxyPort = httpProxyPort;
   }

   @Override
   public void setHttpsProxyHost(String httpsProxyHost) {
      this.httpsProxyHost = httpsProxyHost;
   }

   @Override
   public void setHttpsProxyPort(int httpsProxyPort) {
      this.httpsProxyPort = httpsProxyPort;
   }

   @Override
   public String getHttpProxyHost() {
      return httpProxyHost;
   }

   @Override
   public int getHttpProxyPort() {
      return httpProxyPort;
   }

   @Override
   public String getHttpsProxyHost() {
      return httpsProxyHost;
   }

   @Override
   public int getHttpsProxyPort() {
      return httpsProxyPort;
   }

   private static NotFound createNotFoundError(final String sessionId) {
      // A null item name selects the session-level message.
      return createNotFoundError(sessionId, null);
   }

   /**
    * The message key and text depend on whether an item name is given; arguments go item first,
    * then session, to match {0} and {1}.
    */
   private static NotFound createNotFoundError(final String sessionId, final String itemName) {
      LocalizableMessage message = null;
      if (itemName == null) {
         message = new LocalizableMessage(
                                          "ts.session.notfound",
                                          "Transfer Session {0} not found",
                                          Collections.singletonList(sessionId));
      } else {
         message = new LocalizableMessage(
                                          "ts.session.item.notfound",
                                          "Item {0} in Transfer Session {1} not found",
                                          Arrays.asList(itemName, sessionId));
      }

      // Wraps the single message in a NotFound error for the async context.
      return VapiErrorBuilder.build(NotFound.class, Collections.singletonList(message));
   }

   /**
    * Release the sessions that haven't been active for some time
    */
   private void releaseExpiredSessions() {

      // Read on each sweep, so a changed timeout applies from the next run; defaults to 300
      // seconds.
      final long sessionTimeout = configurationService.getLong("transfersvc.sessionTimeoutSeconds",
                                                               TimeUnit.MINUTES.toSeconds(5));

      // E.g. now 1,000,000 ms and a 300-second timeout give a cutoff of 700,000; a session last
      // active at 650,000 expires.
      final long cutoffTime = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(sessionTimeout);

      int expiredSessions = 0;

      Iterator<TransferSessionImpl> sessions = transferSessions.values()
                                                               .iterator();

      while (sessions.hasNext()) {
         TransferSessionImpl session = sessions.next();
         // The comparison is strict, so a session last active exactly at the cutoff survives this
         // sweep.
         final long lastActive = session.getLastActiveTime();

         // Only the sweep that removes the session from the map releases it; a session that a
         // client released after the iterator returned it is left alone. The iterator is weakly
         // consistent, so sessions created during the sweep may or may not be visited.
         if (lastActive < cutoffTime && transferSessions.remove(TRANSFER_ID_PREFIX + session.getId(), session)) {
            logger.debug("Expiring session {}. Last active time {}, cutoff time {}",
                         session.getId(), lastActive, cutoffTime);
            // Frees the client token and releases the session, the same as an explicit release.
            releaseSessionInt(session);

            expiredSessions++;
         }
      }

      // Logs only when at least one session expired, so idle sweeps stay silent.
      if (expiredSessions > 0) {
         logger.debug("Expired {} sessions, {} sessions active", expiredSessions,
                      transferSessions.size());
      }
   }

   /**
    * Gets the transfer throttle (instantiated during setup of this bean).
    */
   public TransferThrottle getTransferThrottle() {
      // Null until afterPropertiesSet has run configureThrottling.
      return this.transferThrottle;
   }
}
