/*
 * Holds the vCenter login records passed to setLoginInfos, keyed by lowercased server GUID, plus
 * an ordered list of the same GUIDs whose head is the current vCenter. setLoginInfos replaces both
 * collections by swapping volatile references, while getNextVcenter rotates the list in place.
 * Readers copy the list reference into a local and lock that list, so each works on one list even
 * during a swap.
 */
package com.vmware.transfer.impl.vc.impl;

import com.vmware.transfer.impl.vc.VcenterLoginInfoManager;
import com.vmware.transferinternal.VcenterLoginInfoManagerProvider;
import com.vmware.transferinternal.VcenterLoginInfoManagerTypes;
import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Default implementation for providing vCenter information
 *
 */
@Profile("cls-cloud")
@Service("vcenterLoginInfoManager")
public class VcenterLoginInfoManagerImpl implements VcenterLoginInfoManager,
                                                    VcenterLoginInfoManagerProvider {

   private static final Logger logger = LoggerFactory.getLogger(VcenterLoginInfoManagerImpl.class);
   private volatile ConcurrentMap<String, VcenterLoginInfoManagerTypes.VcenterLoginInfo> vcLoginInfos = new ConcurrentHashMap<>();
   private volatile List<String> connectedVcenterIds = Collections.synchronizedList(new ArrayList<String>());
   private final Object nextVcenterLock = new Object();

   /**
    * Builds the new map and list fully before publishing them, so no reader sees a partly filled
    * set. A GUID repeated with only case differences leaves one map entry, the last, but two list
    * entries. A null GUID throws NullPointerException before anything is replaced.
    */
   public void setLoginInfos(List<VcenterLoginInfoManagerTypes.VcenterLoginInfo> vcenterLoginInfos,
                             AsyncContext<Void> asyncContext) {
      ConcurrentMap<String, VcenterLoginInfoManagerTypes.VcenterLoginInfo> tmpInfos =
            new ConcurrentHashMap<>(vcenterLoginInfos.size());
      List<String> tmpIds = Collections.synchronizedList(new ArrayList<String>(vcenterLoginInfos.size()));

      for (VcenterLoginInfoManagerTypes.VcenterLoginInfo loginInfo : vcenterLoginInfos) {
         String serverGuid = loginInfo.getServerGuid().toLowerCase();
         tmpInfos.put(serverGuid, loginInfo);
         tmpIds.add(serverGuid);
         logger.debug("Added vCenter (id: {}, url:{})",
                      loginInfo.getServerGuid(), loginInfo.getServerUrl());
      }

      vcLoginInfos = tmpInfos;
      connectedVcenterIds = tmpIds;

      // Completes the asynchronous call; it is reached only if every entry was added.
      asyncContext.setResult(null);
   }

   @Override
   public VcenterLoginInfoManagerTypes.VcenterLoginInfo getVcenterLoginInfo(String serverGuid) {
      Objects.requireNonNull(serverGuid, "vCenter ID cannot be null");

      return vcLoginInfos.get(serverGuid.toLowerCase());
   }

   @Override
   public String getCurrentVcenter() {
      // Locks the list itself so the empty check and get(0) happen as one step, on the same list
      // even when setLoginInfos swaps a new one in.
      List<String> ids = connectedVcenterIds;
      synchronized (ids) {
         if (ids.isEmpty()) {
            throw new IllegalStateException("No vCenter login available.");
         }
         return ids.get(0);
      }
   }

   /**
    * Rotating by one moves the last GUID to the head: [a, b, c] becomes [c, a, b], so c is
    * returned. If currentVcenterId does not match the head, the list is left as is and the present
    * head is returned, so several callers failing over from the same vCenter advance it only once.
    */
   @Override
   public String getNextVcenter(String currentVcenterId) {
      synchronized (nextVcenterLock) {
         if (StringUtils.isEmpty(currentVcenterId) ||
             currentVcenterId.equalsIgnoreCase(getCurrentVcenter())) {
            // Under the list's own lock, which the readers take too, so none sees it half rotated.
            List<String> ids = connectedVcenterIds;
            synchronized (ids) {
               Collections.rotate(ids, 1);
            }
         }
      }

      // Read outside nextVcenterLock; throws IllegalStateException when no vCenters are set.
      return getCurrentVcenter();
   }

   @Override
   public boolean hasVcenter(String serverGuid) {
      if (StringUtils.isEmpty(serverGuid)) {
         return false;
      }

      // Lowercasing matches the form stored by setLoginInfos.
      return connectedVcenterIds.contains(serverGuid.toLowerCase());
   }

   @Override
   public Set<String> list() {
      // A copy, so callers cannot alter the connected list; taken under the list's lock, as copying
      // iterates it.
      List<String> ids = connectedVcenterIds;
      synchronized (ids) {
         return new HashSet<>(ids);
      }
   }
}
