/*
 * Counts running transfers per host in a concurrent map of atomic counters: a start raises a
 * host's count and a stop lowers it. A second map links alias keys to hosts, so stops and counts
 * can also be looked up by alias once registerHostAlias has been called. rankByLoad reads the same
 * counters to order candidate objects by their host's current count. Every start must be matched
 * by a stop on the same host; a stop with no known counter only logs an error. getMonitor exposes
 * a lock object that nothing in this class synchronizes on.
 */
package com.vmware.transfer.impl;

import com.vmware.transfer.impl.vc.hostselection.HostLoad;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public abstract class AbstractNfcTransfersTracker<H /* host */, A /* alias host */> {
   public abstract Logger getLogger();

   /**
    * An entry is created on a host's first start, and this class never removes one, so a host
    * whose transfers have all stopped keeps a zero counter.
    */
   ConcurrentMap<H, AtomicInteger> counters = new ConcurrentHashMap<>();
   /**
    * Registering the same alias again replaces the host it maps to.
    */
   ConcurrentMap<A, H> aliasesToHosts = new ConcurrentHashMap<>();

   private final Object monitor = new Object();

   public Object getMonitor() {
      return monitor;
   }

   /**
    * A transfer whose two ends are on the same host counts once, so a copy from host A to host A
    * raises A's count by 1, not 2.
    */
   public final void startTransferOnTwoHosts(H host1, H host2) {
      startTransferOnHost(host1);
      if (!host1.equals(host2)) {
         startTransferOnHost(host2);
      }
   }

   public void startTransferOnHost(H host) {
      // Using putIfAbsent and then get makes two threads starting on a new host increment the same
      // counter, so no increment is lost.
      counters.putIfAbsent(host, new AtomicInteger(0));
      counters.get(host).incrementAndGet();
   }

   public final void stopTransferOnTwoHosts(H host1, H host2) {
      stopTransferOnHost(host1);
      if (!host1.equals(host2)) {
         stopTransferOnHost(host2);
      }
   }

   public void stopTransferOnHost(H host) {
      // A null host, such as an alias that was never registered, is logged as an error and does
      // not throw.
      AtomicInteger counter = (host != null) ? counters.get(host) : null;
      if (counter != null) {
         counter.decrementAndGet();
      } else {
         getLogger().error("stopTransferOn called without corresponding startTransferOn for host {}", host);
      }
   }

   public void stopTransferOnTwoAliases(A alias1, A alias2) {
      stopTransferOnAlias(alias1);
      if (!alias1.equals(alias2)) {
         stopTransferOnAlias(alias2);
      }
   }

   public void stopTransferOnAlias(A alias) {
      stopTransferOnHost(resolveAlias(alias));
   }

   /**
    * @param quasiHosts candidates to rank; each is translated to a host
    * @param translator will be applied with quasiHosts arguments, the results will be looked up in map of counters
    * @return quasiHosts keyed by the load of their hosts
    */
   public <T> SortedMap<HostLoad<H>, T> rankByLoad(List<T> quasiHosts, HostTranslator<T, H> translator) {
      // If two candidates produce keys that compare equal, the later candidate replaces the
      // earlier one in the map.
      TreeMap<HostLoad<H>, T> result = new TreeMap<>(); // lowest key first
      for (T qhost : quasiHosts) {
         final H host = translator.translate(qhost);
         // A null translation, or a host with no counter yet, ranks with load 0.
         final AtomicInteger atomicCounter = (host != null) ? counters.get(host) : null;
         final int counter = (atomicCounter != null) ? atomicCounter.get() : 0;
         final HostLoad<H> hl = new HostLoad<>(host, counter);
         result.put(hl, qhost);
      }
      return result;
   }

   public void registerHostAlias(H host, A alias) {
      aliasesToHosts.put(alias, host);
   }

   public H resolveAlias(A alias) {
      return aliasesToHosts.get(alias);
   }

   private int getTransferCount(H host) {
      // Because this class never removes entries, a key found by containsKey still has a counter
      // when get runs.
      return (counters.containsKey(host)) ? counters.get(host).get() : 0;
   }

   public int getTransferCountByHost(H host) {
      return getTransferCount(host);
   }

   public int getTransferCountByAlias(A alias) {
      H host = aliasesToHosts.get(alias);
      return (host != null) ? getTransferCount(host) : 0;
   }

   @FunctionalInterface public interface HostTranslator<X, Y> {
      Y translate(X x);
   }
}
