package com.vmware.transfer.impl;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.transfer.ItemType;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferEndpointState;
import com.vmware.transfer.TransferError;
import com.vmware.transfer.TransferItem;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferStatus;
import com.vmware.transfer.util.ExponentialRetryPolicy;
import com.vmware.transfer.util.RetryPolicy;
import com.vmware.transfer.util.Schemes;
import com.vmware.transfer.util.TransferServiceUtil;
import com.vmware.transfer.validators.TransferItemValidator;
import com.vmware.vcde.common.services.manifest.ChecksumAlgorithm;
import com.vmware.vcde.common.services.manifest.Manifest;
import com.vmware.vcde.util.ExtensionUtils;
import com.vmware.vsphere.vcde.activation.Activation;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vsphere.vcde.diagnostics.Unit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal representation of a TransferItem.
 */
public class TransferItemImpl implements Runnable {

   /** Logger for logging. */
   private static final Logger logger = LoggerFactory.getLogger(TransferItemImpl.class);

   /** Diagnostics logger. */
   private static final DiagnosticsLogger diagnostics = DiagnosticsLoggerFactory.getInstance()
         .getLogger(ComponentType.TS);

   /** Max # of bytes to read for a possible manifest. */
   private static final int MAX_MANIFEST_SIZE = 256 * 1024;

   private static final int DEFAULT_RETRY_STEP = 5;
   private static final int DEFAULT_MIN_DELAY = 5;
   private static final int DEFAULT_MAX_DELAY = 300;

   /** the session. */
   private TransferSessionImpl session;
   /** the item name. */
   private String name;
   /** the item type. */
   private ItemType type;
   /** the source disk format. */
   private TransferItem.DiskFormat sourceDiskFormat;
   /** the target disk format. */
   private TransferItem.DiskFormat targetDiskFormat;
   /** whether the source should be marked for deletion once the transfer is finished. */
   private boolean deleteSource = false;

   /** the hard limit on the amount of bytes that can be transferred. */
   private Long maximumSizeInBytes;
   /** the number of bytes that should be transferred. */
   private Long sizeInBytes;
   /** the URI used to export locally. */
   private URI transferUri;

   /** the URI used to export locally by protocl. */
   private final Map<String, URI> transferUriMap = new HashMap<>();
   /** The algorithm as identified as the name in MessageDigest, e.g. SHA-256 instead of SHA256. */
   private ChecksumAlgorithm checksumAlgorithm;
   /** the expected checksum. */
   private String expectedChecksum;
   /** the expected checksums of the files of an OVA package, taken from its manifest. */
   private Map<String, Manifest.Entry> expectedOvaFileToChecksums;

   /** the source. */
   private TransferEndpointImpl source;
   /** any HTTP server targets. */
   private HttpServerEndpointImpl httpServerTarget;
   /** the retry policy. */
   private RetryPolicy retryPolicy;
   /** the targets. */
   private final ConcurrentHashMap<URI, TransferEndpointImpl> targets = new ConcurrentHashMap<>();
   /** the targets for the files extracted from an OVA package. */
   private final ConcurrentHashMap<String, TransferEndpointImpl> fileTargets = new ConcurrentHashMap<>();
   /** the state of embedded targets (only used for ova sources) **/
   private Map<String, TransferEndpointState> fileEndpointStateMap;
   /** the targets for ova types. */
   private List<TransferEndpointImpl> sequentialTargets = new ArrayList<>();
   /** the sources for ova target type. */
   private List<TransferEndpointImpl> ovaSources = new ArrayList<>();
   /** ova transfer option */
   private TransferItem.OvaTransferOption ovaTransferOption = null;
   /** transfer item input via Apis.*/
   private TransferItem transferItem = null;

   /** an object to lock on when managing activity status. */
   private final Object activityLock = new Object();
   /** a counter which helps to track if there are multiple activations in the queue. */
   private int activationCount = 0;
   /** a flag that indicates that this transfer item is being actively processed. */
   private boolean running = false;
   /** a flag that indicates whether this entire transfer item is "released". */
   private volatile boolean released = false;
   /** a timestamp denoting when this instance of TransferItemImpl was created. */
   private Date creationTime;
   /** max time to delay an active output stream before flushing bytes to targets. */
   private int outputFlushIntervalSeconds;
   /** the operation Id. */
   private String operationId;

   /**
    * States whether or not the file chunks were transferred directly to the targets or had to be
    * fallen back and streaming them.
    */
   private boolean isFallbackFromCopy = false;

   /** number of times the transfer happened. */
   public volatile int transferAttempts;
   /**  How many seconds to wait before the item is activated again. */
   public volatile int activationDelay = -1;
   /** A flag states if the system has been overloaded and can't transfer. */
   private boolean isSystemOverloaded = false;

   private volatile int retryCount = 0;

   /**
    * Create an instance based on an existing TransferItem instance.
    *
    * @param item
    *           the TransferItem instance.
    * @param session
    *           the session associated with this item.
    * @return the created TransferItemImpl instance.
    */
   public static TransferItemImpl fromItem(TransferItem item, TransferSessionImpl session) {
      TransferItemImpl itemImpl = new TransferItemImpl();
      itemImpl.initFromItem(item, session);
      return itemImpl;
   }

   /**
    * Initialize from fields of a TransferItem instance.
    *
    * @param item
    *           the TransferItem instance.
    * @param session
    *           the session associated with this item.
    */
   private void initFromItem(TransferItem item, TransferSessionImpl session) {
      this.session = session;
      name = item.getName();
      transferItem = item;

      /*
         Initialize sources and targets for transfer item.
         PLEASE NOTE: Disk format for targets should be set up in createTarget method.
      */
      type = item.getType();
      if (ItemType.SOURCE_OVA.equals(type)) {
         ovaTransferOption = item.getOvaTransferOption() == null
            ? TransferItem.OvaTransferOption.ALL_CONTENT : item.getOvaTransferOption();
         List<TransferEndpoint> ovaEndpoints = item.getOvaTargets();
         if (ovaEndpoints != null) {
            for (TransferEndpoint endpoint : ovaEndpoints) {
               if (endpoint != null && endpoint.getUri() != null) {
                  TransferEndpointImpl target = TransferEndpointFactory.createTarget(endpoint, this);
                  sequentialTargets.add(target);
               } else {
                  logger.error("Session {}: Invalid ova target endpoint (null) on item {}", session.getId(), name);
               }
            }
         }
      } else if (ItemType.TARGET_OVA.equals(type)) {
         // the sources of an OVA target are kept as a list of ova sources
         createOvaSources(item.getOvaSources());
      }

      // A null deleteSource from the API is treated as false.
      deleteSource = item.getDeleteSource() == null ? false : item.getDeleteSource();
      maximumSizeInBytes = item.getMaximumSizeInBytes();
      sizeInBytes = item.getSizeInBytes();
      transferUri = session.resolveTransferUri(name);
      // A TARGET_OVA item has no single source; its sources are held in ovaSources, and code that
      // touches source branches on the type first.
      source = ItemType.TARGET_OVA.equals(type) ? null
         : TransferEndpointFactory.createSource(item.getSource(), this);
      fileEndpointStateMap = new HashMap<>();
      creationTime = new Date();
      operationId = Activation.getOperationId();
      retryPolicy = new ExponentialRetryPolicy(DEFAULT_RETRY_STEP, DEFAULT_MIN_DELAY, DEFAULT_MAX_DELAY);
      outputFlushIntervalSeconds = session.getService().getTransferItemTargetOutputFlushIntervalSeconds();
      // The flush interval must be positive; flushOutputIfNeeded compares whole seconds against
      // it, so zero would flush after every write.
      assert outputFlushIntervalSeconds > 0;

      // protocol specific URI for different servers
      if (transferUri != null && item.getServerProtocols() != null) {
         Set<String> serverProtocols = item.getServerProtocols();
         if (serverProtocols.contains(Schemes.HTTP.value())) {
            transferUriMap.put(Schemes.HTTP.value(), transferUri);
         }
         if (serverProtocols.contains(Schemes.HTTPS.value())) {
            transferUriMap.put(Schemes.HTTPS.value(), transferUri);
         }
      }

      if (item.getTargets() != null) {
         for (TransferEndpoint target : item.getTargets()) {
            if (target != null && target.getUri() != null) {
               TransferEndpointImpl targetImpl =
                  TransferEndpointFactory.createTarget(target, this);

               // Only one HTTP server target is allowed per item. A duplicate is cancelled and
               // never added to targets.
               if (targetImpl instanceof HttpServerEndpointImpl) {
                  if (httpServerTarget != null) {
                     logger.error("Session {}: Duplicate HTTP server target for item {}",
                           session.getId(), name);
                     targetImpl.cancelTransfer();
                     continue;
                  }
                  httpServerTarget = (HttpServerEndpointImpl) targetImpl;
               }
               targets.put(targetImpl.getUri(), targetImpl);

               chainToSessionTarget(targetImpl);
            } else {
               logger.error("Session {}: Invalid target endpoint (null) on item {}", session.getId(), name);
            }
         }
      }

      initDiskFormats(item);
      setExpectedChecksum(item, session);
   }

   /**
    * Convert list of TransferEndpoints to TransferEndpointImpls and assign them as ovaSources to the instance.
    * @param endpoints TransferEndpoints.
    */
   private void createOvaSources(List<TransferEndpoint> endpoints) {
      // The endpoints list must be non-null for TARGET_OVA, because it is iterated without a
      // check.
      for (TransferEndpoint endpoint: endpoints) {
         ovaSources.add(TransferEndpointFactory.createSource(endpoint, this));
      }
   }

   /**
    * Initialize the disk formats.
    *
    * @param item
    *           the transfer item.
    */
   private void initDiskFormats(TransferItem item) {
      this.sourceDiskFormat = item.getSourceDiskFormat() != null
            ? item.getSourceDiskFormat()
            : TransferItem.DiskFormat.AUTO_DETECT;
      this.targetDiskFormat = item.getTargetDiskFormat() != null
            ? item.getTargetDiskFormat()
            : TransferItem.DiskFormat.AUTO_DETECT;
   }

   /**
    * Gets the item name.
    *
    * @return the name.
    */
   public String getName() {
      return name;
   }

   /**
    * Gets the source.
    *
    * @return the source.
    */
   public TransferEndpointImpl getSource() {
      return source;
   }

   /**
    * Gets the maximum size in bytes.
    *
    * @return the maximumSizeInBytes.
    */
   public Long getMaximumSizeInBytes() {
      return maximumSizeInBytes;
   }

   /**
    * Gets the source disk format.
    *
    * @return the sourceDiskFormat.
    */
   public TransferItem.DiskFormat getSourceDiskFormat() {
      return sourceDiskFormat;
   }

   /**
    * Gets the target disk format.
    *
    * @return the targetDiskFormat.
    */
   public TransferItem.DiskFormat getTargetDiskFormat() {
      return targetDiskFormat;
   }

   /**
    * Gets whether to delete the source.
    *
    * @return the deleteSource.
    */
   public boolean getDeleteSource() {
      return deleteSource;
   }

   /**
    * Checks if the item is still active.
    *
    * @return the active state.
    */
   public boolean isActive() {
      synchronized (activityLock) {
         if (running) {
            return true;
         } else {
            // the item is active while activations are queued for it.
            return (activationCount > 0);
         }
      }
   }

   /**
    * Gets the item state.
    *
    * @return the state.
    */
   public TransferItemState getState() {
      TransferEndpointState sourceState;
      TransferStatus itemStatus;
      TransferItemState state = new TransferItemState();

      state.setName(name);
      state.setType(type);
      state.setTransferUri(transferUri);

      if (ItemType.TARGET_OVA.equals(type)) {
         // Computing source related results for TARGET_OVA ItemType!!!
         List<TransferEndpointState> srcEndpointStates = new ArrayList<>();
         long totalSrcSize = 0L;
         // At the beginning, it will contain latest status DONE for comparison.
         itemStatus = TransferStatus.DONE;
         TransferEndpointState srcState;

         for (TransferEndpointImpl source: ovaSources) {
            srcState = source.getState();
            if (srcState.getSizeInBytes() != null) {
               totalSrcSize += srcState.getSizeInBytes();
            }
            srcEndpointStates.add(srcState);

            // The item status is folded across all OVA sources, starting from DONE, so any source
            // that is less far along determines the result.
            itemStatus = TransferUtils.compareTransferItemStatus(itemStatus, srcState);
         }

         // use size provided from client if size in bytes not set
         state.setSizeInBytes(sizeInBytes != null ? sizeInBytes : totalSrcSize);
         state.setSourceEndpointStates(srcEndpointStates);
         state.setChecksum("Work in Progress!");

      } else {
         sourceState = source.getState();
         // use size provided from client if size in bytes not set
         state.setSizeInBytes(sizeInBytes != null
            ? sizeInBytes
            : sourceState.getSizeInBytes());
         // A WAITING source is reported as DONE, except an HTTP server source, which counts as
         // DONE only once it is ready for transfer.
         if (sourceState.getStatus() == TransferStatus.WAITING) {
            if (source instanceof HttpServerEndpointImpl) {
               if (source.isReadyForTransfer()) {
                  sourceState.setStatus(TransferStatus.DONE);
               }
            } else {
               sourceState.setStatus(TransferStatus.DONE);
            }
         }

         state.setSource(sourceState);
         state.setChecksum(source.getChecksum());
         itemStatus = sourceState.getStatus();
      }

      state.setTargets(new ArrayList<>(targets.size()));
      for (TransferEndpointImpl target: targets.values()) {
         TransferEndpointState targetState = target.getState();
         itemStatus = TransferUtils.compareTransferItemStatus(itemStatus, targetState);
         state.getTargets().add(targetState);
      }

      if (ItemType.SOURCE_OVA.equals(type)) {
         // Concurrent Hashmap keeps track of already processed targets. For sequential streaming, fileTargets map
         // gets populated throughout the execution of the processor, it is important to fetch target states from
         // fileTargets first before the eventualTargets.
         for (TransferEndpointImpl fileTarget: fileTargets.values()) {
            TransferEndpointState targetState = fileTarget.getState();
            fileEndpointStateMap.put(targetState.getName(), targetState);
            itemStatus = TransferUtils.compareTransferItemStatus(itemStatus, targetState);
         }

         // Adding the rest of the eventual targets to fileEndpointStateMap. The fileEndpointStateMap eventually
         // is converted to an ArrayList and the result returned from API.
         TransferStatus status = TransferStatus.WAITING;
         String errorMessage = null;
         // Once the OVA source is DONE, any predefined target that has no entry in fileTargets was
         // not found in the package, so it is reported as ERROR rather than WAITING.
         if (TransferStatus.DONE.equals(source.getState().getStatus())) {
            status = TransferStatus.ERROR;
            errorMessage = "The predefined OVA transfer target is not available in the OVA file.";
         }

         for (TransferEndpointImpl endpoint: sequentialTargets) {
            // Targets already present in fileTargets were recorded by the loop above with their
            // live state and are not overwritten here.
            if (!fileTargets.containsKey(endpoint.getName())) {
               TransferEndpointState endpointState = new TransferEndpointState();
               endpointState.setName(endpoint.getName());
               endpointState.setChecksumAlgorithm(endpoint.getChecksumAlgorithm());
               endpointState.setUri(endpoint.getUri());
               endpointState.setSizeInBytes(endpoint.getSizeInBytes());
               endpointState.setStatus(status);

               if (TransferStatus.ERROR.equals(status)) {
                  TransferError error = new TransferError();
                  error.setKind(TransferError.Kind.OTHER);
                  error.setMessage(errorMessage);
                  endpointState.setError(error);
               }

               fileEndpointStateMap.put(endpointState.getName(), endpointState);
               itemStatus = TransferUtils.compareTransferItemStatus(itemStatus, endpointState);
            }
         }
         state.setTargetEndpointStates(new ArrayList<>(fileEndpointStateMap.values()));
      }

      state.setStatus(itemStatus);
      state.setChecksumAlgorithm(checksumAlgorithm == null ? null : checksumAlgorithm.getAlgorithm());
      state.setTransferUriMap(transferUriMap);

      return state;
   }

   /**
    * Update the source.
    *
    * @param source
    *           the source to use to update.
    */
   public void updateSource(TransferEndpoint source) {
      if (source == null) {
         return;
      }
      this.source.update(source);

      // schedule if any updates make us active
      activateIfNeeded();
   }


   /**
    * Add a new target.
    *
    * @param newTargets
    *           the target.
    */
   public void addTargets(Collection<TransferEndpoint> newTargets) {
      for (TransferEndpoint newTarget : newTargets) {
         if (newTarget.getUri() == null) {
            logger.error("Session {}, Transfer item {}: Cannot add item with null URI",
                  session.getId(), name);
            continue;
         }
         TransferEndpointImpl existingTarget = targets.get(newTarget.getUri());
         if (existingTarget != null) {
            existingTarget.update(newTarget);
         } else {
            TransferEndpointImpl newEndpoint = TransferEndpointFactory.createTarget(newTarget, this);
            // putIfAbsent keeps the first endpoint if another thread registered the same URI
            // concurrently; dependency wiring happens only for the endpoint that won.
            TransferEndpointImpl oldEndpoint = targets.putIfAbsent(newTarget.getUri(), newEndpoint);
            if (oldEndpoint == null) {
               registerHttpServerTarget(newEndpoint);
               chainToSessionTarget(newEndpoint);
            }
         }
      }

      // schedule if any updates make us active
      activateIfNeeded();
   }

   /**
    * Makes a target added after creation the item's HTTP server target, when it is one and the
    * item has none yet.
    */
   private void registerHttpServerTarget(TransferEndpointImpl target) {
      if (target instanceof HttpServerEndpointImpl && httpServerTarget == null) {
         httpServerTarget = (HttpServerEndpointImpl) target;
      }
   }

   /**
    * Targets with the same URI across items in the session are chained. The new target depends on
    * the previous one registered for that URI, and it then replaces that entry in the session map.
    *
    * @param targetImpl
    *           the new target.
    */
   private void chainToSessionTarget(TransferEndpointImpl targetImpl) {
      if (isEndpointDependencySupported(targetImpl)) {
         TransferEndpointImpl dependTarget = session.getTargetMap().get(targetImpl.getUri());
         if (dependTarget != null) {
            targetImpl.setDependsOn(dependTarget);
         }
         session.getTargetMap().put(targetImpl.getUri(), targetImpl);
      }
   }

   /**
    * Check if the transfer endpoint dependency supported.
    *
    * @param transferEndpoint
    *           the transfer endpoint.
    * @return the result.
    */
   private boolean isEndpointDependencySupported(TransferEndpointImpl transferEndpoint) {
      if (transferEndpoint instanceof HttpServerEndpointImpl
         || transferEndpoint instanceof TextEndpointImpl) {
         return false;
      }
      return true;
   }

   /**
    * Remove targets.
    *
    * @param targetUrls
    *           the target URIs.
    */
   public void removeTargets(Collection<URI> targetUrls) {
      for (URI targetUrl : targetUrls) {
         TransferEndpointImpl target = targets.remove(targetUrl);
         if (target != null) {
            target.cancelTransfer();
         }
      }
   }

   /**
    * Update the transfer item handler.
    *
    * @param item
    *           the transfer item.
    */
   public void update(TransferItem item) {
      assert (name.equals(item.getName()));

      // Sizes can only be filled in once: a value that is already set is never overwritten by an
      // update.
      if (sizeInBytes == null && item.getSizeInBytes() != null) {
         sizeInBytes = item.getSizeInBytes();
      }

      if (maximumSizeInBytes == null && item.getMaximumSizeInBytes() != null) {
         maximumSizeInBytes = item.getMaximumSizeInBytes();
      }

      updateSource(item.getSource());

      if (item.getTargets() != null) {
         for (TransferEndpoint target : item.getTargets()) {
            if (target != null && target.getUri() != null) {
               TransferEndpointImpl targetImpl = targets.get(target.getUri());
               if (targetImpl != null) {
                  targetImpl.update(target);
               } else {
                  targetImpl = TransferEndpointFactory.createTarget(target, this);
                  if (targets.putIfAbsent(target.getUri(), targetImpl) == null) {
                     registerHttpServerTarget(targetImpl);
                     chainToSessionTarget(targetImpl);
                  }
               }
            }
         }
      }
      // if any updates make us active, schedule to be activated eventually.
      activateIfNeeded();
   }

   /**
    * reset OperationId for tracing.
    *
    * @param opId the new opId.
    */
   private void setNewOperationId(String opId) {
      String actId = Activation.getActivationId();
      String oldOpId = Activation.getOperationId();
      Activation.set(actId, opId);
      logger.trace("Old OpId: {}, New OpId: {}", oldOpId, opId);
   }

   /**
    * Start executing the transfer.
    */
   @Override
   public void run() {
      diagnostics.increment("ts.transferitems.transfersExecuted",
            Unit.COUNT, 1);

      this.transferAttempts++;

      logger.info("Transfer of item {} in session {} has been attempted {} times.", this.getName(),
            this.getSession().getId(), this.transferAttempts);

      // a list of available targets for transfer.
      List<TransferEndpointImpl> waitingTargets = new LinkedList<>();
      try {
         // set operationId.
         setNewOperationId(operationId);
         // transfer starts.
         synchronized (activityLock) {

            // This transfer attempt has been activated, thus decrement activationCount.
            --activationCount;
            // The count is clamped at zero because run() can be invoked without a matching
            // activateIfNeeded increment, and a negative value would make isActive and the
            // scheduling check below miscount.
            if (activationCount < 0) {
               activationCount = 0;
            }

            // Validate the OVA related params if input transfer item type is SOURCE_OVA or TARGET_OVA
            TransferItemValidator.validateOvaParams(transferItem);

            if (released) {
               logger.debug("Session {}: Transfer item {} has been released, nothing to do", session.getId(), this);
               return;
            }

            // A second queued activation that arrives while a transfer is in progress returns
            // here; the finishing transfer calls session.activateAll, which gives the item another
            // chance to be scheduled.
            if (running) {
               logger.debug("Session {}: Transfer item {} is already active, yielding", session.getId(), this);
               return;
            }

            if (!areSourcesReadyForTransfer()) {
               logger.debug("Session {}, Item {}: Waiting for connection on source endpoint before transferring",
                     session.getId(), name);
               return;
            }

            // If any source needs a transfer, all targets should be transferred to again,
            // including the ones that are already complete.
            boolean transferToAll = doSourcesNeedTransfer();

            for (TransferEndpointImpl target: targets.values()) {
               // completed targets are skipped unless the sources need a new transfer or the
               // target asks for one (a repeated download)
               if (target.isComplete() && !target.needsTransfer() && !transferToAll) {
                  logger.trace("Session {}, Item {}, Target {}: Already transferred, skipping",
                        session.getId(), name, target.getUri());
                  continue;
               } else if (!target.isReadyForTransfer()) {
                  logger.debug("Session {}, Item {}, Target {}: Target not ready, waiting for connection",
                        session.getId(), name, target.getUri());
                  return;
               }
               waitingTargets.add(target);
            }

            if (sequentialTargets != null) {
               for (TransferEndpointImpl target: sequentialTargets) {
                  // transfer starts as soon as target is ready (targets and files are streamed synchronously)
                  if (target.isComplete() || target.isReadyForTransfer()) {
                     continue;
                  } else {
                     logger.debug("Session {}, Item {}, Sequential Target {}: Target not ready, waiting for connection",
                           session.getId(), name, target.getUri());
                     return;
                  }
               }
            }

            // For a SOURCE_OVA item with sequential targets, an empty waiting list still proceeds,
            // because the files are streamed to those sequential targets instead.
            if (waitingTargets.isEmpty()) {
               if (!ItemType.SOURCE_OVA.equals(type) || sequentialTargets.size() <= 0) {
                  logger.debug("Session {}, Item {}: All targets are done", session.getId(), name);
                  return;
               }
               logger.debug("Session {}, Item {}: Only streaming to sequential targets.", session.getId(), name);
            }

            // running is set while activityLock is held, so a concurrent run() sees it and yields;
            // every transfer path below resets it to false in its finally block or catch handler.
            running = true;
            Date now = new Date();
            long queueTime = now.getTime() - creationTime.getTime();
            diagnostics.addRateSample("ts.transferitems.queuetime", Unit.MILLISECONDS, queueTime);
            diagnostics.increment("ts.transferitems.running", Unit.COUNT, 1);
         }

         // We need to decide which targets will be transferred in streaming fashion.
         // A target will be streamed to if there are any issues with the copy operation.
         List<TransferEndpointImpl> streamingTargets = new ArrayList<>();
         List<TransferEndpointImpl> copyTargets = new ArrayList<>();

         // whether or not copy is available for the source and the target
         if (session.getService().isCopyOptimizationEnabled() && !isFallbackFromCopy) {
            for (TransferEndpointImpl target: waitingTargets) {
               if (isSourceCopySupported(target.getUri())) {
                  copyTargets.add(target);
               } else {
                  streamingTargets.add(target);
               }
            }
         } else {
            // add all targets so these will be processed by the stream block
            streamingTargets.addAll(waitingTargets);
         }

         // targets supporting copy are copied to, the remaining
         // targets will be transferred in streaming fashion
         if (copyTargets.size() > 0) {
            copyToTargets(copyTargets);
            isSystemOverloaded = false;
         }

         if (type == ItemType.SOURCE_OVA) {
            logger.info("Session {}: OVA transfer detected. Sequential streaming mode activated.", session.getId());
            initiateTargetSequentialStreaming();
         } else if (type == ItemType.TARGET_OVA) {
            initiateSourceSequentialStreaming(streamingTargets);
         } else if (streamingTargets.size() > 0) {
            streamToTargets(streamingTargets);
         } else {
            // a copy-only run ends here, where no streaming path ends it
            finishRun(true);
         }
      } catch (CopyUnavailableException cue) {
         synchronized (activityLock) {
            session.renew();
            isFallbackFromCopy = true;
            running = false;
         }
         // only a copy throws this, after the run was counted as running
         diagnostics.increment("ts.transferitems.running", Unit.COUNT, -1);
         logger.warn("Session {}, Item {}: Copy failed due to error: {}, fall back to streaming.", session.getId(),
               this.getName(), cue.getMessage());
         // streaming fallback invoked, now rescheduling item to be able to
         // transfer and respawn streaming sessions
         activateIfNeeded();
      } catch (SystemOverloadedException soe) {
         final boolean wasRunning;
         synchronized (activityLock) {
            session.renew();
            // a streaming path that rethrows this has already ended its run
            wasRunning = running;
            running = false;

            // don't cancel endpoints when system busy errors raised, retry later instead.
            this.activationDelay = this.retryPolicy.getRetryInterval();
            this.retryCount++;
         }
         isSystemOverloaded = true;
         if (wasRunning) {
            diagnostics.increment("ts.transferitems.running", Unit.COUNT, -1);
         }

         // The check uses a strict greater-than, so with a maximum of 3 the item fails on the
         // fourth overload. retryCount is never reset in this class.
         if (maxRetryExceeded(this.retryCount)) {
            logger.error("Session {}, item {}: Transfer retry count {} exceeds system busy max retries for transfer " +
                  "uri: {}.", session.getId(), this.getName(), retryCount, transferUri, soe);
            setOtherErrorAtSources(soe);
            throw soe;
         }
         logger.warn("Session {}, Item {}: Rescheduled to run in {} sec. due to: {}.", session.getId(),
               this.getName(), this.activationDelay, soe.getMessage());

         // activating rescheduled item.
         activateIfNeeded();
      } catch (Exception e) {
         // Fail the source
         logger.error("Uncaught exception, failing the source", e);
         setOtherErrorAtSources(e);
         // fail all targets as well
         for (TransferEndpointImpl target: targets.values()) {
            target.setOtherError(e);
         }
         finishRun(false);
         // The exception is rethrown after the source(s) and all targets have been marked with the
         // error, so the executor also sees the failure.
         throw e;
      } finally {
         // The operation id set for tracing at the start of run() is cleared on every exit path,
         // including the early returns.
         Activation.clear();
      }
   }

   /**
    * Ends a run: clears the running flag, activates the session's items, so that items waiting on
    * this one can proceed, and counts the run's end when the run had started.
    */
   private void finishRun(boolean succeeded) {
      final boolean wasRunning;
      synchronized (activityLock) {
         session.renew();
         wasRunning = running;
         running = false;
      }
      session.activateAll();

      if (wasRunning) {
         diagnostics.increment(succeeded ? "ts.transferitems.success.total" : "ts.transferitems.failure.total",
               Unit.COUNTER);
         diagnostics.increment("ts.transferitems.running", Unit.COUNT, -1);
      }
   }

   /**
    * @return whether a run of this item is in progress; a run sets the item's checksums before it ends
    */
   boolean isRunning() {
      synchronized (activityLock) {
         return running;
      }
   }

   public boolean isSystemOverloaded() {
      return isSystemOverloaded;
   }

   /**
    * Check if all the sources are ready for transfer
    *
    * @return true if all sources are ready for transfer
    */
   private boolean areSourcesReadyForTransfer() {
      if (ItemType.TARGET_OVA.equals(type)) {
         for (TransferEndpointImpl src: ovaSources) {
            if (!src.isReadyForTransfer()) {
               return false;
            }
         }
         return true;
      }
      return source.isReadyForTransfer();
   }

   /**
    * Check if any of the sources were completed and need to be transferred again.
    *
    * @return true if any of the sources needs to be transferred
    */
   private boolean doSourcesNeedTransfer() {
      if (ItemType.TARGET_OVA.equals(type)) {
         for (TransferEndpointImpl src: ovaSources) {
            if (src.needsTransfer()) {
               return true;
            }
         }
         return false;
      }
      return source.needsTransfer();
   }


   /**
    * Check if source copy is supported to a target.
    *
    * @param destinationUri
    *           the target URI.
    * @return <code>true</code> if the source can be copied to the target, else <code>false</code>
    */
   private boolean isSourceCopySupported(URI destinationUri) {
      // For ova target, always falls back to streaming.
      if (ItemType.TARGET_OVA.equals(type)) {
         return false;
      }
      return source.isCopySupported(destinationUri);
   }

   /**
    * Set the Endpoint Errors as other errors at source(s)
    *
    * @param e error
    */
   private void setOtherErrorAtSources(Throwable e) {
      if (ItemType.TARGET_OVA.equals(type)) {
         for (TransferEndpointImpl src: ovaSources) {
            src.setOtherError(e);
         }
      } else {
         source.setOtherError(e);
      }
   }

   private boolean maxRetryExceeded(int retryCount) {
      int maxRetries = session.getService().getSystemBusyMaxTransferRetries();
      if (retryCount > maxRetries) {
         return true;
      }
      return false;
   }


   /**
    * Transfer via copy from the source to the given targets.
    *
    * @param targets
    *           the targets to copy to.
    */
   private void copyToTargets(List<TransferEndpointImpl> targets) {
      logger.info("Session {}: Transfer of {} would be done in COPY mode",
            session.getId(), getName());
      source.copy(targets);
   }

   /**
    * Transfers the content of all OVA sources as tar entries of one OVA package to a single target.
    * When the transfer completes, the streams are closed and the item is released for further activations.
    * @param waitingTargets
    *        the existing ova targets; only the first one is used.
    */
   private void initiateSourceSequentialStreaming(List<TransferEndpointImpl> waitingTargets) {

      if (waitingTargets.isEmpty()) {
         return;
      } else {
         // Only the first waiting target receives the OVA package.
         assert (waitingTargets.size() <= 1) : "Cannot transfer file sequentially to multiple parallel targets.";
      }
      TransferEndpointImpl target = waitingTargets.get(0);

      // status variable to check whether the transfer was successful during the finally blocking.
      boolean transferSucceeded = true;

      TarArchiveOutputStream tarOutStream = null;
      List<Pair<TransferEndpointImpl, TransferInputStream>> srcStreams = new ArrayList<>();
      // the sources handed to transferSingleSource, which closes or aborts their streams itself
      int sourcesTaken = 0;
      try {
         srcStreams = getSrcInputStreams();
         // validate src input streams after getting required size output parameter.
         validateOvaSrcInputStreams(srcStreams);

         TransferOutputStream targetStream = target.getOutputStream(null);
         // A null stream passes through handleTransferFailure, which throws only if the target
         // already records a failure; otherwise the tar stream wraps the null stream.
         if (targetStream == null) {
            transferSucceeded = false;
            handleTransferFailure(target, "Error creating Transfer Output Stream");
         }

         tarOutStream = new TarArchiveOutputStream(targetStream);

         // Processing srcEndpoint input streams here
         for (Pair<TransferEndpointImpl, TransferInputStream> srcStream: srcStreams) {
            sourcesTaken++;
            transferSingleSource(srcStream, tarOutStream, target);
         }
         logger.debug("Session {}, Item {}: Transfer completed. Closing target streams...",
               session.getId(), name);
      } catch (Exception e) {
         transferSucceeded = false;
         logger.error("Session {}, Item {}: Exception during transfer: {}",
               session.getId(), name, e.getMessage(), e);
         // the streams of the sources not yet transferred are still open
         for (Pair<TransferEndpointImpl, TransferInputStream> srcStream
               : srcStreams.subList(sourcesTaken, srcStreams.size())) {
            if (srcStream.getRight() != null) {
               srcStream.getRight().abort();
            }
         }
      } finally {
         if (tarOutStream != null) {
            try {
               tarOutStream.close();
            } catch (IOException e) {
               logger.error("target stream close error", e);
               // the package's last bytes may not have been written
               transferSucceeded = false;
               target.setIOError(e);
            }
         }
         finishRun(transferSucceeded);
      }
   }

   private void handleTransferFailure(TransferEndpointImpl transferEndpoint, String message)
      throws IOException {
      // This throws only when the endpoint has already failed; otherwise it returns and the caller
      // continues.
      if (transferEndpoint.isTransferFailed()) {
         String errorMessage = transferEndpoint.error.getMessage();
         logger.error("Session {}: {}: {}", session.getId(), message, errorMessage);
         throw new IOException(errorMessage);
      }
   }

   /**
    * Opens the input streams of all OVA sources.
    *
    * @return a list of pairs(endpoint, inputStream) for further processing of the source endpoints.
    */
   private List<Pair<TransferEndpointImpl, TransferInputStream>> getSrcInputStreams() {
      // A single digest instance is shared by all OVA sources, so it accumulates over every source
      // in list order.
      MessageDigest digest = getDigest();

      // sources are transferred in the order of ovaSources
      List<Pair<TransferEndpointImpl, TransferInputStream>> inStreams = new ArrayList<>();

      for (TransferEndpointImpl src: ovaSources) {
         TransferInputStream sourceIn = src.getInputStream(digest);
         inStreams.add(Pair.of(src, sourceIn));
      }
      return inStreams;
   }

   /**
    * Validates that every OVA source input stream has its size set, which is required for the tar entries.
    *
    * @param srcStreams list of pairs of source endpoints and their input streams
    */
   private void validateOvaSrcInputStreams(List<Pair<TransferEndpointImpl, TransferInputStream>> srcStreams)
      throws Exception {

      // save source endpoints that don't have size parameter
      boolean hasError = false;
      StringBuilder errorSources = new StringBuilder();

      for (Pair<TransferEndpointImpl, TransferInputStream> srcStream: srcStreams) {
         TransferEndpointImpl source = srcStream.getLeft();
         TransferInputStream sourceIn = srcStream.getRight();

         Long sourceSize = sourceIn.getSize();
         if (sourceSize == null) {
            errorSources.append(source.getUri()).append("; ");
            RuntimeException e =
               new RuntimeException("End-point input stream does not have the required size parameter set.");
            source.setOtherError(e);
            hasError = true;
         }
      }
      // Every source without a size is marked with an error before the single exception is thrown,
      // so all offending URIs are reported together.
      if (hasError) {
         throw new RuntimeException("Ova source input streams: "
            + errorSources + "do not have the required size parameter set.");
      }
   }

   /**
    * Transfer a single src file to target endpoint in a synchronized manner. (All single tar entry operations
    * done in here, input stream is closed when needed.)
    *
    * @param sourceStream Object Pair of namespace endpoint and their corresponding
    *                TransferInputEndpointStreams to be transferred.
    * @param targetOut TarStream Target output stream of our ova transfer.
    * @param target which between the exposed targets to use.
    * @throws IOException if reading the source or writing the tar entry fails.
    */
   private void transferSingleSource(Pair<TransferEndpointImpl,
      TransferInputStream> sourceStream, TarArchiveOutputStream targetOut,
                                     TransferEndpointImpl target)
      throws IOException {

      TransferEndpointImpl source = sourceStream.getLeft();
      // always retrieve name first to make sure it is available eventually for exception handling.
      String fileName = TransferUtils.getSrcFileName(source);

      TransferInputStream sourceIn = sourceStream.getRight();
      Long sourceSize = sourceIn.getSize();
      int bufferSize = session.getService().getTransferItemBufferSize();
      byte [] buffer = new byte[bufferSize];

      try {
         // Set TarEntry parameters and writing header to output stream
         TarArchiveEntry entry = new TarArchiveEntry(fileName);
         // sourceSize has already been checked for null in validateOvaSrcInputStreams.
         assert (sourceSize != null);
         // A tar header needs the exact entry size before any data is written, which is why
         // validateOvaSrcInputStreams requires it.
         entry.setSize(sourceSize);

         int bytesRead;
         logger.debug("Session {}: Transfer item {} Begin transfer of tar entry {} to tar stream.",
               session.getId(), this, fileName);
         // write Tar entry header
         TransferUtils.putTarArchiveEntry(entry, targetOut, target);

         bytesRead = sourceIn.read(buffer);
         while (bytesRead > 0)  {
            if (released) {
               logger.debug("Session {}: Transfer item {} has been released, aborting transfer",
                     session.getId(), this);
               throw new IOException("Transfer session has been released");
            }

            targetOut.write(buffer, 0, bytesRead);

            bytesRead = sourceIn.read(buffer);
         }

         TransferUtils.closeTarArchiveEntry(targetOut, target);

         // The logger message is used to denote that a file has finished its transfer.
         logger.debug("Session {}: Transfer item {} tar entry {} written to tar stream.",
            session.getId(), this, fileName);

         // Setting sourceIn to null after a clean close keeps the finally block from aborting a
         // stream that was closed normally.
         sourceIn.close();
         sourceIn = null;

      } catch (Exception e) {
         logger.error("Session {}, Item {}: Exception during transfer: {}",
               session.getId(), name, e.getMessage(), e);
         handleTransferFailure(target, "Exception during transfer");

         target.setOtherError(e);
         // rethrow exception to outer exception handling of current item processor.
         throw e;
      } finally {
         if (sourceIn != null) {
            sourceIn.abort();
         }
      }
   }

   /**
    * Transfer data from the source to a single target: read the entire OVA but only extract files
    *    specified in the ova option
    *    If OVA TransferItem is constructed with multiple targets, only the first target will be used for transfer
    */
   private void initiateTargetSequentialStreaming() {
      assert (targets.size() <= 1) : "Cannot transfer file sequentially to multiple parallel targets.";
      // status variable to check whether the transfer was successful during the finally blocking.
      boolean transferSucceeded = true;
      Manifest manifest = null;
      try (TransferInputStream tsSourceIn = this.source.getInputStream(null)) {

         if (tsSourceIn == null) {
            transferSucceeded = false;
            handleTransferFailure(source, "Error creating Transfer Input Stream");
         }
         TarArchiveInputStream sourceIn = new TarArchiveInputStream(tsSourceIn);

         int bufferSize = session.getService().getTransferItemBufferSize();
         byte [] buffer = new byte[bufferSize];
         long totalBytesTransferred = 0L;
         String entryName = "";

         // first entry should be .ovf file
         TarArchiveEntry tarEntry = sourceIn.getNextTarEntry();
         if (tarEntry == null) {
            transferSucceeded = false;
            logger.error("Session {}, Item {}: ova package contains no file.",
                  session.getId(), name);
            source.setOtherError(
                  new RuntimeException("Specified source tar archive: " + source.getUri()
                        + " contains no files!"));
         } else {
            entryName = tarEntry.getName();
         }
         // The OVF check also runs when the archive is empty: entryName stays "" and the source
         // gets a second error.
         if (!ExtensionUtils.isOvfFile(entryName)) {
            transferSucceeded = false;
            logger.error("Session {}, Item {}: OVF file has to be first file in the OVA package",
                  session.getId(), name);
            source.setOtherError(
                  new RuntimeException("OVF descriptor has to be the first file in the OVA package."));
         }


         if (transferSucceeded) {

            // Find specified target. (only the first target is used)
            TransferEndpointImpl specifiedTarget = null;
            if (targets != null && targets.size() > 0) {
               // The first key of the ConcurrentHashMap is used; with more than one target the
               // choice depends on the map's iteration order.
               specifiedTarget = targets.get(targets.keys().nextElement());
            }

            // populate files from specified predefined targets
            Map<String,TransferEndpointImpl> sequentialTargetMap = new HashMap<>();
            for (TransferEndpointImpl endpoint : sequentialTargets) {
               sequentialTargetMap.put(endpoint.getName(), endpoint);
            }

            // add all valid expected extensions (e.g. .ovf)
            Set<String> fileExtensions = new HashSet<>();
            if (TransferItem.OvaTransferOption.OVF_MF_CERT_CONTENT.equals(ovaTransferOption)) {
               fileExtensions.addAll(TransferUtils.OVF_MF_CERT_FILE_EXTENSIONS);
            }

            // Should now start to traverse through TarEntities or Exit
            while (tarEntry != null) {
               entryName = TransferServiceUtil.normalize(tarEntry.getName());
               // The directory prefix is stripped from file entries, for example "dir/disk1.vmdk"
               // becomes "disk1.vmdk"; entries ending in "/" keep their full name.
               if (entryName.contains("/") && !entryName.endsWith("/")) {
                  entryName = entryName.substring(entryName.lastIndexOf("/") + 1);
               }
               logger.debug("Session {}, Item {}: processing tar entry {}",
                     session.getId(), name, entryName);

               if (TransferItem.OvaTransferOption.OVF_MF_CERT_CONTENT.equals(ovaTransferOption)) {
                  // we can stop streaming when valid .ovf/.mf/.cert files are transferred and there are no more
                  // to be processed
                  boolean isOvfMfCertTransferred = TransferUtils.shouldSkipSequentialStreamingForOvfOption(fileExtensions, entryName);

                  // update the set of file extensions from which now one was processed
                  String fileExtension = ExtensionUtils.getFileExtension(entryName);
                  // The extension of every processed entry is removed, so the set shrinks as .ovf,
                  // .mf and .cert entries go by.
                  fileExtensions.remove(fileExtension);

                  if (isOvfMfCertTransferred) {
                     logger.debug("Session {}, Item {}: available ovf/mf/cert files are transferred, stop sequential streaming.",
                           session.getId(), name);
                     break;
                  }
               }
               TransferEndpointImpl newTarget = null;

               if (TransferUtils.doOvaOptionFileMatch(ovaTransferOption, entryName)) {
                  // transfer starts here
                  if (TransferItem.OvaTransferOption.PREDEFINED_CONTENT.equals(ovaTransferOption)
                        && sequentialTargetMap.containsKey(entryName)) {
                     newTarget = sequentialTargetMap.get(entryName);
                  } else {
                     // Sequential transfer to the specified target only
                     if (transferItem.getTargets() != null && transferItem.getTargets().size() > 0) {
                        // find corresponding checksum algorithm from manifest
                        ChecksumAlgorithm algorithm = TransferUtils.getFileChecksumAlgorithm(
                              manifest, entryName, this.checksumAlgorithm);

                        // only the first target is used
                        TransferEndpoint specifiedTargetEndpoint = transferItem.getTargets().get(0);
                        newTarget = TransferUtils.createNewTarget(specifiedTargetEndpoint, entryName, this, algorithm);
                     }
                  }
               }
               if (newTarget != null) {
                  fileTargets.put(entryName, newTarget);
                  long size = transferTarEntry(sourceIn, buffer, tarEntry, newTarget);
                  totalBytesTransferred += size;
                  // let's store manifest for later checksum validation when available
                  if (this.checksumAlgorithm != null) {
                     String fileExtension = ExtensionUtils.getFileExtension(entryName);
                     if (".mf".equalsIgnoreCase(fileExtension)) {
                        String manifestContent = newTarget.getState().getContent();
                        if (StringUtils.isNotEmpty(manifestContent)) {
                           manifest = Objects.requireNonNull(Manifest.fromBytes(manifestContent.getBytes()));
                        }
                     }
                  }
               }

               // clear flag after transfer process
               sequentialTargetMap.remove(entryName);

               // stop once all predefined targets are transferred
               if (TransferItem.OvaTransferOption.PREDEFINED_CONTENT.equals(ovaTransferOption) &&
                     sequentialTargetMap.isEmpty()) {
                  logger.debug("Session {}, Item {}: all predefined targets are transferred, stop sequential streaming.",
                        session.getId(), name);
                  break;
               } else {
                  logger.debug("Session {}, Item {}: finished processing tar entry {}",
                        session.getId(), name, entryName);
                  // scroll to next
                  tarEntry = sourceIn.getNextTarEntry();
               }
            }

            validateOvaManifest(manifest, fileTargets);

            logger.debug("Session {}, Item {}: finished extracting content from OVA package", session.getId(), name);
            // if the size is not provided, set it to be the total bytes transferred.
            if (source.getSizeInBytes() != null) {
               source.setBytesTransferred(source.getSizeInBytes());
            } else {
               source.setBytesTransferred(totalBytesTransferred);
            }
            // The OVA source is forced to a 200 status and DONE once extraction ends, because the
            // archive may not have been read to its end.
            source.statusCode = HttpStatus.SC_OK;
            source.setTransferDone();
            if (specifiedTarget != null) {
               specifiedTarget.sizeInBytes = totalBytesTransferred;
               specifiedTarget.setBytesTransferred(totalBytesTransferred);
               specifiedTarget.setTransferDone();
            }
         }
      } catch (Exception e) {
         logger.error("Session {}, Item {}: Exception during transfer: {}",
               session.getId(), name, e.getMessage(), e);
         transferSucceeded = false;
         for (TransferEndpointImpl target : targets.values()) {
            target.setOtherError(e);
         }
      } finally {
         finishRun(transferSucceeded);

         if (transferSucceeded) {
            for (TransferEndpointImpl target : targets.values()) {
               target.setTransferDone();
            }
         }
      }
   }

   /**
    * If no manifest has been found return as everything is valid so far.
    * Otherwise, iterate the provided targets and compare the expected checksums
    * which come from the manifest (see expectedOvaFileToChecksums) with the
    * actual checksums of the respective targets.
    * @param manifest attached to the OVA transfer
    * @param fileTargets containing all files that have been treated as targets during streaming
    */
   @VisibleForTesting
   protected void validateOvaManifest(
      Manifest manifest,
      ConcurrentHashMap<String,TransferEndpointImpl> fileTargets) {
      if (manifest == null) {
         return;
      }
      expectedOvaFileToChecksums = new HashMap<>(manifest.getEntries().size());
      for (Map.Entry<String,TransferEndpointImpl> fileTargetEntry : fileTargets.entrySet()) {
         final String targetName = fileTargetEntry.getKey();
         final TransferEndpointImpl target = fileTargetEntry.getValue();
         final String targetFileExtension = ExtensionUtils.getFileExtension(targetName);
         // Manifest and certificate files are not checked against the manifest itself.
         if (targetFileExtension != null
               && TransferUtils.MF_CERT_FILE_EXTENSIONS.contains(targetFileExtension.toLowerCase(Locale.ENGLISH))) {
            continue;
         }
         final Manifest.Entry manifestEntry = manifest.getEntries().stream()
            .filter(entry -> (entry != null) && targetName.equalsIgnoreCase(entry.getName()))
            .findFirst()
            .orElse(null);

         if (manifestEntry == null) {
            Throwable cause = new RuntimeException("Expected checksum not found in manifest."); 
            target.setOtherError(cause);
            continue;
         }

         if (".ovf".equalsIgnoreCase(targetFileExtension)) {
            // only the ovf checksum algorithm is validated here; the OVF target gets
            // an error if the algorithm is missing.
            if (manifestEntry.getAlgorithm() == null) {
               Throwable cause = new RuntimeException("Invalid checksum algorithm.");
               target.setOtherError(cause);
            }
         } else {
            // Preparing manifest information
            expectedOvaFileToChecksums.put(manifestEntry.getName(), manifestEntry);
            target.validateChecksum();
         }
      }
   }

   /**
    * Transfers a tar entry.
    * @param sourceIn
    *        source input stream
    * @param buffer
    *        buffer used to transfer bytes
    * @param tarEntry
    *        tar entry containing single file
    * @param fileTarget
    *        endpoint to reveive single file of OVA package
    * @return
    *        total size of this transfer
    * @throws IOException
    *        if reading the entry or writing to the target fails
    */
   private long transferTarEntry(TarArchiveInputStream sourceIn,
                                 byte[] buffer,
                                 TarArchiveEntry tarEntry,
                                 TransferEndpointImpl fileTarget) throws IOException {
      long size = 0;
      String tarEntryName = tarEntry.getName();
      long sourceSize = tarEntry.getSize();
      String storedFileName = TransferUtils.generateUniqueFileName(tarEntryName, session.getClientToken());

      logger.debug("Session {}, Item {}: starting to unpackage file {} from OVA package",
            session.getId(), name, tarEntryName);
      TransferOutputStream out = fileTarget.getOutputStream(sourceSize);

      if (out == null) {
         handleTransferFailure(fileTarget, "Error creating Transfer Output Stream");
      }

      try {
         int num = sourceIn.read(buffer);
         while (num != -1) {
            out.write(buffer, 0, num);
            size += num;
            num = sourceIn.read(buffer);
         }

         logger.debug("Session {}, Item {}: done unpackaging file {} from OVA package. "
                     + "File will be stored with name {}",
               session.getId(), name, tarEntryName, storedFileName);

         // A close that fails to write the last bytes fails the entry below; the abort in the
         // finally block then runs on an already closed stream.
         out.close();
         return size;
      } catch (Exception e) {
         logger.error("Session {}, Item {}: Exception during transfer: {}",
               session.getId(), name, e.getMessage(), e);
         handleTransferFailure(fileTarget, "Exception during transfer");
         fileTarget.setOtherError(e);
         throw e;
      } finally {
         out.abort();
      }
   }

   /**
    * Stream data from the source to the waiting targets.
    *
    * @param waitingTargets
    *        the targets to stream to
    */
   private void streamToTargets(List<TransferEndpointImpl> waitingTargets) {
      logger.info("Session {}: Transfer of {} would be done in STREAMING mode",
         session.getId(), getName());

      if (waitingTargets.isEmpty()) {
         return;
      }
      // status variable to check whether the transfer was successful during the finally blocking.
      boolean transferSucceeded = true;

      // temp stream holder
      TransferInputStream sourceIn = null;
      List<TransferOutputStream> targetOuts = new LinkedList<>();
      try {

         MessageDigest digest = getDigest();

         sourceIn = source.getInputStream(digest);
         // The delay from a source asking to wait is stored for the next scheduling; otherwise any
         // pending delay is cleared.
         if (source.shouldDelay()) {
            this.activationDelay = this.retryPolicy.getRetryInterval();
         } else {
            this.activationDelay = -1;
         }

         if (sourceIn == null) {
            // failed to open the source: abort the requests waiting at HTTP server targets
            for (TransferEndpointImpl target: waitingTargets) {
               if (target instanceof HttpServerEndpointImpl) {
                  ((HttpServerEndpointImpl) target).abortWaitingRequest();
               }
            }
            return;
         }
         Long sourceSize = sourceIn.getSize();

         for (TransferEndpointImpl target: waitingTargets) {
            TransferOutputStream targetOut = target.getOutputStream(sourceSize);
            if (targetOut != null) {
               targetOuts.add(targetOut);
            }
         }

         if (targetOuts.isEmpty()) {
            transferSucceeded = false;
            logger.error("All targets failed");
            return;
         }

         // collect the content of an incoming manifest
         ByteArrayOutputStream manifestStream = null;
         // A MANIFEST item also keeps up to 256 KiB of the incoming bytes so the session can parse
         // them. A larger body is dropped from parsing but still streamed to the targets.
         if (type == ItemType.MANIFEST && !(source instanceof ManifestEndpointImpl)) {
            manifestStream = new ByteArrayOutputStream();
         }

         int bufferSize = session.getService().getTransferItemBufferSize();
         byte[] buffer = new byte[bufferSize];
         int bytesRead = sourceIn.read(buffer);
         long lastOutputFlushTimeNanos = System.nanoTime();

         logger.info("Session {}, Item {}: Started transferring with bandwidth: {}",
               session.getId(), this.getName(), currentTransferThrottleRateMsg());

         while (bytesRead > 0) {
            if (released) {
               logger.debug("Session {}: Transfer item {} has been released, aborting transfer",
                     session.getId(), this);
               transferSucceeded = false;
               throw new IOException("Transfer session has been released");
            }

            for (TransferOutputStream out : targetOuts) {
               out.write(buffer, 0, bytesRead);
               // A single flush timestamp is shared by all targets, so after one target is flushed
               // the others wait for the next interval.
               lastOutputFlushTimeNanos = flushOutputIfNeeded(lastOutputFlushTimeNanos, out);
            }

            if (manifestStream != null) {
               if (manifestStream.size() + bytesRead > MAX_MANIFEST_SIZE) {
                  logger.error("Incoming manifest is too large ({} > {}), ignoring",
                        (manifestStream.size() + bytesRead), MAX_MANIFEST_SIZE);
                  // discard the file
                  manifestStream = null;
               } else {
                  manifestStream.write(buffer, 0, bytesRead);
               }
            }
            bytesRead = sourceIn.read(buffer);
         }

         if (manifestStream != null) {
            Manifest manifest = Manifest.fromBytes(manifestStream.toByteArray());
            if (manifest != null) {
               session.handleManifestReceived(manifest);
            }
         }

         if (digest != null) {
            String checksum = Hex.encodeHexString(digest.digest());

            // validate the computed checksum at the source and at all targets
            source.validateChecksum(checksum);

            // All targets are validated against the computed checksum, not only the ones streamed
            // to in this run.
            for (TransferEndpointImpl target: targets.values()) {
               target.validateChecksum(checksum);
            }
         }

         // after successful run, this flag needs to be reset.
         isSystemOverloaded = false;

         sourceIn.close();
         sourceIn = null;

         for (TransferOutputStream out : targetOuts) {
            out.close();
         }

         targetOuts.clear();
      } catch (SystemOverloadedException e) {
         transferSucceeded = false;
         this.retryCount++;

         isSystemOverloaded = true;
         // An HTTP server source cannot be re-read, so it is not rescheduled; the client has to
         // upload again.
         if (source instanceof HttpServerEndpointImpl) {
            logger.warn("Session {}, Item {}: Target has no host available, failing the transfer: {} on source. Cient needs to re-upload.",
                  session.getId(), this.getName(), transferUri);
         } else {
            if (maxRetryExceeded(this.retryCount)) {
               logger.error("Session {}, item {}: Transfer retry count {} exceeds system busy max retries for transfer " +
                     "uri: {}. error is {}", session.getId(), this.getName(), retryCount, transferUri, e);
               this.getSource().setOtherError(e);
               throw e;
            }

            this.activationDelay = this.retryPolicy.getRetryInterval();
            logger.warn("Session {}, Item {}: Rescheduled to run in {} sec. due to: {}.", session.getId(),
                  this.getName(), this.activationDelay, e.getMessage());
         }
      } catch (Exception e) {
         transferSucceeded = false;
         logger.error("Session {}, Item {}: Exception during transfer: {}",
               session.getId(), this.getName(), e.getMessage(), e);
      } finally {
         if (sourceIn != null) {
            sourceIn.abort();
         }
         for (TransferOutputStream out : targetOuts) {
            out.abort();
         }
         targetOuts.clear();

         finishRun(transferSucceeded);
      }
   }

   /**
    * Gets current total transfer throttle rate, or unlimited.
    *
    * @return a description of the current bandwidth limit.
    */
   private String currentTransferThrottleRateMsg() {
      // If bandwidth is unlimited, return that immediately. Otherwise report the total rate limit.
      final TransferThrottle transferThrottle = session.getService().getTransferThrottle();
      return ! transferThrottle.isTotalBandwidthLimited()
            ? "unlimited"
            : String.format("%d mbit/sec.", transferThrottle.getTotalBandwidthRateLimit());
   }

   private long flushOutputIfNeeded(long previousFlushTimeInNanos, TransferOutputStream out) throws IOException {
      // Non-blocking stream may send bytes in smaller chunks than TransferItemImpl buffer size.
      // It should not have a chance to delay the upload more than outputFlushIntervalSeconds.
      if (TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - previousFlushTimeInNanos) >= outputFlushIntervalSeconds) {
         out.flush();
         return System.nanoTime();
      }
      return previousFlushTimeInNanos;
   }

   /**
    * Release this end-points and all of the target ends-points that were derived from it.
    */
   public void release() {
      logger.debug("Session {}: Releasing transfer item {}", session.getId(), this);

      // The flag is set before anything is cancelled, so running stream loops see it at their next
      // chunk and stop.
      released = true;

      cancelTransferAtSources();

      for (TransferEndpointImpl target : targets.values()) {
         target.cancelTransfer();
      }
   }

   private void cancelTransferAtSources() {
      if (ItemType.TARGET_OVA.equals(type)) {
         for (TransferEndpointImpl src: ovaSources) {
            src.cancelTransfer();
         }
      } else {
         source.cancelTransfer();
      }
   }

   /**
    * Get the owning session.
    *
    * @return the session associated with the transfer item.
    */
   public TransferSessionImpl getSession() {
      return session;
   }

   /**
    * Get the any http server target endpoint for this transfer item.
    *
    * @return the HTTP server endpoint target for the given transfer item.
    */
   public HttpServerEndpointImpl getHttpServerTargetEndpoint() {
      return httpServerTarget;
   }

   ItemType getType() {
      return type;
   }

   /**
    * Set size in bytes.
    *
    * @param sizeInBytes
    *           the size in bytes.
    */
   void setSizeInBytes(Long sizeInBytes) {
      this.sizeInBytes = sizeInBytes;
   }

   /**
    * Get size in bytes.
    *
    * @return the size in bytes.
    */
   public Long getSizeInBytes() {
      return sizeInBytes;
   }

   /**
    * Get checksum message digest.
    *
    * @return the digest.
    */
   MessageDigest getDigest() {
      if (checksumAlgorithm != null) {
         try {
            return MessageDigest.getInstance(checksumAlgorithm.getAlgorithm());
         } catch (NoSuchAlgorithmException e) {
            logger.warn("Session {}: Unknown checksum algorithm {} for item {} (should have been caught earlier)",
                  session.getId(), checksumAlgorithm, name);

            // disable further checksum processing, to avoid unnecessary error messages
            checksumAlgorithm = null;
         }
      }
      return null;
   }

   /**
    * Get checksum algorithm.
    *
    * @return the checksum algorithm.
    */
   String getChecksumAlgorithm() {
      return (checksumAlgorithm == null) ? null : checksumAlgorithm.getAlgorithm();
   }

   /**
    * Get expected checksum.
    *
    * @return the expected checksum.
    */
   String getExpectedChecksum() {
      return expectedChecksum;
   }

   /**
    * Get Ova file checksum record from manifest file
    *
    * @return the expected checkum and algorithm for verification of sequential transfer
    */
   public Map<String, Manifest.Entry> getExpectedOvaFileToChecksums() {
      return expectedOvaFileToChecksums;
   }

   /**
    * Set expected checksum.
    *
    * @param item
    *           the transfer item.
    * @param session
    *           the transfer session.
    */
   private void setExpectedChecksum(final TransferItem item, final TransferSessionImpl session) {
      final Manifest.Entry manifestEntry = session.getChecksumFromManifest(item.getName());
      try {
         TransferItemValidator.validateChecksumInfo(manifestEntry, item);
      } catch (Exception e) {
         setOtherErrorAtSources(e);
      }
      ChecksumAlgorithm checksumAlgorithm = null;
      // When the item has no checksum algorithm, setExpectedChecksum(algorithm, checksum) stores
      // null rather than this empty string.
      String expectedChecksum = "";
      if (manifestEntry != null) {
         checksumAlgorithm = manifestEntry.getAlgorithm();
         expectedChecksum = manifestEntry.getChecksum();
      } else {
         // otherwise use the checksum information of the item
         if (StringUtils.isNotEmpty(item.getChecksumAlgorithm())
            || StringUtils.isNotEmpty(item.getExpectedChecksum())) {
            checksumAlgorithm = ChecksumAlgorithm.fromAlgorithm(item.getChecksumAlgorithm());
            expectedChecksum = item.getExpectedChecksum();
         }
      }
      setExpectedChecksum(checksumAlgorithm, expectedChecksum);
   }

   /**
    * Set expected checksum.
    *
    * @param algorithm checksum algorithm
    * @param expectedChecksum expected checksum
    */
   private void setExpectedChecksum(ChecksumAlgorithm algorithm, String expectedChecksum) {
      this.checksumAlgorithm = algorithm;
      if (this.checksumAlgorithm != null) {
         this.expectedChecksum = expectedChecksum;
         logger.debug("Using checksum: {}, algorithm: {} for transfer item: {} of transfer session: {}",
            this.expectedChecksum, this.checksumAlgorithm, this.getName(), session.getId());
      } else {
         this.expectedChecksum = null;
      }
   }

   /**
    * Set expected checksum
    * @param manifestEntry manifest entry
    */
   public void setExpectedChecksum(Manifest.Entry manifestEntry) {
      try {
         TransferItemValidator.validateChecksumInfo(manifestEntry, this.checksumAlgorithm, this.expectedChecksum);
      } catch (Exception e) {
         setOtherErrorAtSources(e);
      }
      TransferStatus sourceStatus = source.getState().getStatus();
      // just going to overwrite the checksum here if the source status is waiting. Otherwise, only
      // need to verify that a checksum algorithm was set before the manifest provides one.
      if (TransferStatus.WAITING == sourceStatus) {
         this.checksumAlgorithm = manifestEntry.getAlgorithm();
         this.expectedChecksum = manifestEntry.getChecksum();

         logger.debug("Using checksum: {}, algorithm: {} for transfer item: {} of transfer session: {}",
            this.expectedChecksum, this.checksumAlgorithm, this.getName(), session.getId());
      } else {
         // once the transfer has started, the manifest checksum can no longer be applied.
         if (this.checksumAlgorithm == null && manifestEntry.getAlgorithm() != null) {
            if (ExtensionUtils.isOvfFile(name)) {
               return;
            }
            String errKey = MessageKeys.cannot_apply_manifest_checksum_information.getLocalizable()
               .getDefaultMessage();
            Throwable error = new Throwable(errKey);
            setOtherErrorAtSources(error);
         }
      }
   }

   /**
    * Schedule item for transfer, if needed and not active. If the item is not being activated we check if it
    *    is ready for transfer. If it is, and either of the sources or targets have data necessitating
    *    a transfer, reactivates the item.
    */
   void activateIfNeeded()  {

      // A source error that cannot be retried stops scheduling; for TARGET_OVA any failing OVA
      // source counts.
      if (shouldStopOnSrcError()) {
         String srcErrorMessage = ItemType.TARGET_OVA.equals(type)
               ? "error on OVA source" : source.getState().getError().getMessage();
         logger.debug("Session {}: no transfer scheduled due to source error for item {}: {}.",
               session.getId(), name, srcErrorMessage);
         return;
      }

      boolean needsReschedule = doSourcesNeedTransfer();

      for (TransferEndpointImpl target : targets.values()) {
         if (target.getState().getError() != null && !target.canRetryOnError()) {
            logger.debug("Session {}: no transfer scheduled due to error on target {} for item {}: {}.",
                  session.getId(), target.getUri(), name, target.getState().getError().getMessage());
            return;
         }

         if (!target.needsTransfer()) {
            continue;
         }

         // A target blocked by the item it depends on defers the whole item; completion of that
         // item triggers activateAll.
         if (target.isBlocked()) {
            logger.debug("Session {}: Deferring transfer of {}, dependent item {} not done",
                  session.getId(), name, target.dependsOn.item.name);
            return;
         }

         needsReschedule = true;
      }

      if (needsReschedule) {
         synchronized (activityLock) {
            // there is another activation waiting for this item's execution
            if (activationCount > 1) {
               logger.debug("Item {} already scheduled", this);
               return;
            } else {
               activationCount++;
            }
         }
         logger.debug("Scheduling transfer item {}, not done yet", this);
         if (this.activationDelay >= 0) {
            logger.debug("Scheduling transfer item {} in session {} to be activated in about {} seconds", this,
                  this.getSession().getId(), this.activationDelay);
            session.schedule(this, this.activationDelay);
            // The delay applies to one scheduling only; later activations run immediately unless a
            // new delay is set.
            this.activationDelay = -1;
         } else {
            session.activate(this);
         }
      }
   }

   /**
    * Check for any critical source endpoints' errors.
    * @return true if there is any critical source endpoint errors.
    */
   private boolean shouldStopOnSrcError() {
      if (ItemType.TARGET_OVA.equals(type)) {
         boolean shouldStop = false;
         for (TransferEndpointImpl src: ovaSources) {
            if (src.getState().getError() != null && !src.canRetryOnError()) {
               shouldStop = true;
            }
         }
         return shouldStop;
      }

      if (source.getState().getError() != null && !source.canRetryOnError()) {
         return true;
      }
      return false;
   }

   @Override
   public String toString() {
      return session.getId() + "/" + name;
   }

   public String getOperationId() {
      return operationId;
   }

   public void setOperationId(String operationId) {
      this.operationId = operationId;
   }
}
