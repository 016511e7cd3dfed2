/*
 * Holds one transfer session: a set of transfer items keyed by name, built from a client's item
 * list and run on the service's two scheduled executors. initByCreate must run first, because it
 * sets the service, executors and base URI that addItems, activate, schedule and
 * resolveTransferUri use. addItems creates or updates items and then calls activateAll, which lets
 * a manifest item run alone until it reaches DONE or ERROR. handleManifestReceived then stores
 * manifest entries by file name and passes expected checksums to matching items. Items are
 * released one by one in removeItems or all at once in release, and the active-items diagnostics
 * gauge follows each change.
 */
package com.vmware.transfer.impl;

import com.vmware.transfer.ItemType;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferItem;
import com.vmware.transfer.TransferItemState;
import com.vmware.vcde.common.services.manifest.Manifest;
import com.vmware.vcde.util.ExtensionUtils;
import com.vmware.vcde.util.UriUtils;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vsphere.vcde.diagnostics.Unit;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup from the Spring context a fresh instance, so the item map and
 * other per-session fields are never shared between sessions.
 */
@Component
@Scope(value = "prototype")
public class TransferSessionImpl {
   private static final Logger logger = LoggerFactory.getLogger(TransferSessionImpl.class);
   private static final DiagnosticsLogger diagnostics = DiagnosticsLoggerFactory.getInstance().getLogger(ComponentType.TS);

   private String id;
   private String clientToken;
   /**
    * Service URI resolved against "<id>/". With a service URI ending in /transfer/ and id abc this
    * is .../transfer/abc/, and the trailing slash keeps later resolve calls from replacing the abc
    * segment. It stays null until initByCreate, and while null resolveTransferUri returns null.
    */
   private URI baseTransferUri;

   // transfer has not been active for any item for lastActiveTime
   private volatile long lastActiveTime = System.currentTimeMillis();

   /**
    * Keyed by item name. A concurrent map is used so addItems can rely on putIfAbsent when two
    * callers add the same name at the same time.
    */
   private final ConcurrentHashMap<String, TransferItemImpl> transferItems = new ConcurrentHashMap<>();

   /**
    * This class only hands the map out through getTargetMap.
    */
   private final Map<URI, TransferEndpointImpl> targetMap = new ConcurrentHashMap<>();
   private ScheduledExecutorService executor;
   private ScheduledExecutorService priorityExecutor;
   private TransferServiceImpl service;
   //Key is FileName
   private Map<String , Manifest.Entry> manifestFileChecksums = new HashMap<String, Manifest.Entry>();

   /**
    * The fields and executors are set before addItems, because addItems ends in activateAll and
    * activate, which submit items to these executors.
    */
   public void initByCreate(final String id, final String clientToken, final Collection<TransferItem> items, final TransferServiceImpl service) {
      this.id = id;
      this.clientToken = clientToken;
      this.service = service;
      executor = service.getTransferExecutor();
      priorityExecutor = service.getPriorityTransferExecutor();
      this.baseTransferUri = service.getServiceUri().resolve(id + "/");

      logger.info("Created new transfer session {}", getId());

      addItems(items);
   }

   TransferServiceImpl getService() {
      return this.service;
   }

   public String getId() {
      return this.id;
   }

   public String getClientToken() {
      return this.clientToken;
   }

   /**
    * Returns the current time while any item is active. Otherwise, including for an empty session,
    * it returns the last renew time or the construction time.
    */
   public long getLastActiveTime() {
      // we are only interested in whether at least one item is active
      for (TransferItemImpl item : transferItems.values()) {
         if (item.isActive()) {
            return System.currentTimeMillis();
         }
      }
      return lastActiveTime;
   }

   public TransferItemImpl getItem(String itemName) {
      return transferItems.get(itemName);
   }

   public TransferItemState getItemState(String itemName) {
      TransferItemImpl item = transferItems.get(itemName);
      // Returns null for an unknown name instead of throwing, unlike getTransferItem.
      return item == null ? null : item.getState();
   }

   public List<TransferItemState> getItemStates() {
      // The list follows the map's iteration order, not the order in which items were added.
      List<TransferItemState> itemStates = new ArrayList<>(transferItems.size());
      for (TransferItemImpl item : transferItems.values()) {
         itemStates.add(item.getState());
      }
      return itemStates;
   }

   public void renew() {
      lastActiveTime = System.currentTimeMillis();
   }

   private void releaseInt() {
      for(TransferItemImpl item : transferItems.values()) {
         item.release();
      }
      // The gauge is lowered by the item count before clear, because size() afterwards would be
      // zero.
      diagnostics.increment("ts.transferitems.active", Unit.COUNT, -transferItems.size());
      transferItems.clear();
   }

   public void release() {
      logger.info("Releasing transfer session {}", getId());

      releaseInt();
   }

   public void addItems(final Collection<TransferItem> items) {
      int addedItems = 0;
      for(final TransferItem item : items) {
         if(item.getSource() == null) {
            // If endpoint is not available, initialize with empty endpoint.
            item.setSource(new TransferEndpoint());
         }
         logger.debug("Session {}: Adding item {}", id, item);
         // Plain get followed by putIfAbsent: if another thread inserted the same name in between,
         // the freshly built item is released and not counted.
         TransferItemImpl transferItem = transferItems.get(item.getName());
         if(transferItem == null) {
            transferItem = TransferItemImpl.fromItem(item, this);
            if (transferItems.putIfAbsent(item.getName(), transferItem) != null) {
               transferItem.release();
               logger.debug("Thread race: Attempted to add item {} twice in session {}", item.getName(), id);
            } else {
               addedItems++;
            }
         } else {
            // An existing name is updated in place, so adding the same name twice counts it once.
            transferItem.update(item);
         }
      }
      // Activation runs only after the whole batch is in the map, so a manifest in the batch is
      // found before any other item is scheduled.
      activateAll();

      // Both counters grow by the items new to the session; an updated item is not counted again.
      diagnostics.increment("ts.transferitems.total", Unit.COUNTER, addedItems);
      diagnostics.increment("ts.transferitems.active", Unit.COUNT, addedItems);
   }

   public void removeItems(final Collection<String> itemNames) {
      for (String itemName : itemNames) {
         // The active gauge drops only when an item had this name.
         TransferItemImpl item = transferItems.remove(itemName);
         if (item != null) {
            diagnostics.increment("ts.transferitems.active", Unit.COUNT, -1L);
            item.release();
         }
      }
   }

   public void setSource(final String itemName, final TransferEndpoint source) {
      // getTransferItem throws RuntimeException for an unknown name; the same holds for addTargets
      // and removeTargets.
      getTransferItem(itemName).updateSource(source);
   }

   public void addTargets(final String itemName, final Collection<TransferEndpoint> targets) {
      getTransferItem(itemName).addTargets(targets);
   }

   public void removeTargets(final String itemName, final Collection<URI> targetUris) {
      getTransferItem(itemName).removeTargets(targetUris);
   }

   /**
    * While a manifest item is in any state other than DONE or ERROR, only the manifest is
    * activated. Once it reaches either state, including ERROR, every item is activated.
    */
   void activateAll() {
       // If a manifest file is present, defer scheduling other items until
       // manifest file completes transfer.
       TransferItemImpl manifestItem = getManifestItem();
       if (manifestItem != null &&
           !TransferUtils.isTerminalState(manifestItem.getState().getStatus())) {
           logger.debug("Defer scheduling transfer of other session items: '{}' " +
                        "until manifest file completes transfer.", transferItems.keys());
           manifestItem.activateIfNeeded();
           return;
       }
       for(TransferItemImpl item : transferItems.values()) {
           item.activateIfNeeded();
       }
   }

   /**
    * Returns the first MANIFEST item in map iteration order, so with several manifests the choice
    * is not fixed.
    */
   private TransferItemImpl getManifestItem() {
       for(TransferItemImpl item : transferItems.values()) {
               if (ItemType.MANIFEST == item.getType()) {
                       return item;
               }
       }
       return null;
   }

   /**
    * OVF items go to the priority executor and all other types to the regular one; schedule
    * applies the same split.
    */
   void activate(TransferItemImpl item) {
      if (item.getType() == ItemType.OVF) {
         // high priority execution when transferring ovfs
         priorityExecutor.execute(item);
      }
      else {
         executor.execute(item);
      }
   }

   /**
    * The delay is in seconds.
    */
   void schedule(TransferItemImpl item, long delay) {
      if (item.getType() == ItemType.OVF) {
         // high priority execution when transferring ovfs
         priorityExecutor.schedule(item, delay, TimeUnit.SECONDS);
      }
      else {
         executor.schedule(item, delay, TimeUnit.SECONDS);
      }
   }

   /**
    * ConcurrentHashMap.values() is a live view, so later adds and removes show through it.
    */
   Collection<TransferItemImpl> getItems() {
      return transferItems.values();
   }

   Map<URI, TransferEndpointImpl> getTargetMap() {
      return this.targetMap;
   }

   /**
    * Looks up the name as returned by UriUtils.decodePathSegment, and falls back to the name as
    * given only when that result is null or empty.
    */
   public Manifest.Entry getChecksumFromManifest(String fileName) {
      String decodedFileName = UriUtils.decodePathSegment(fileName);
      if(!StringUtils.isEmpty(decodedFileName)){
         return manifestFileChecksums.get(decodedFileName);
      }
      return manifestFileChecksums.get(fileName);
   }

    public void handleManifestReceived(Manifest manifest) {
        for(Manifest.Entry entry : manifest.getEntries()) {
            // The entry is stored even when no item has that name yet, so getChecksumFromManifest
            // can still answer later. A repeated name overwrites the earlier entry.
            manifestFileChecksums.put(entry.getName(), entry);
            TransferItemImpl item = transferItems.get(entry.getName());
            if (item == null) {
                continue;
            }
            if (ExtensionUtils.isCertificateFile(item.getName())) {
                // certificate files get no expected checksum from the manifest
                continue;
            }
            item.setExpectedChecksum(entry);
        }
    }

   private TransferItemImpl getTransferItem(final String itemName) {
      TransferItemImpl item = transferItems.get(itemName);
      if(item == null) {
         String message = "Item " + itemName + " not found in transfer session " + id;
         logger.error(message);
         throw new RuntimeException(message);
      }
      return item;
   }

   /**
    * The three-argument URI constructor treats name as a relative path and quotes illegal
    * characters, so "disk 1.vmdk" resolves to .../abc/disk%201.vmdk. A URISyntaxException is
    * rethrown as IllegalArgumentException.
    */
   public URI resolveTransferUri(String name) {
      // return null if the service hasn't been properly setup yet.
      if (baseTransferUri != null) {
         try {
            return baseTransferUri.resolve(new URI(null, name, null));
         } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
         }
      }
      return null;
   }
}
