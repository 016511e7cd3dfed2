package com.vmware.transfer.impl;

import com.vmware.transfer.config.ConfigKey;
import com.vmware.transfer.config.TsConfiguration;
import com.vmware.transfer.impl.vc.hostselection.DefaultHostSelectionStrategy;
import com.vmware.transfer.impl.vc.hostselection.NfcHostSelector;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class is used to count the concurrent NFC transfers happened
 * between two hosts.
 *
 */
@Service("nfcTransfersTracker")
public class NfcTransfersTracker extends AbstractNfcTransfersTracker<ManagedObjectReference, String>
    implements InitializingBean {

   private static final Logger logger = LoggerFactory.getLogger(NfcTransfersTracker.class);

   @Autowired
   private TsConfiguration tsConfiguration;

   /**
    * Volatile so that a change made through the setter is seen by threads that create host
    * selectors later.
    */
   private volatile int maxConcurrentNfcTransfers;

   @Override
   public void afterPropertiesSet() throws Exception {
      // Read once at startup; later config changes only take effect through
      // setMaxConcurrentNfcTransfers.
      this.maxConcurrentNfcTransfers = this.tsConfiguration.getInt(ConfigKey.TRANSFER_NFC_MAX_CONCURRENT_TRANSFERS_PER_HOST);
   }

   public int getMaxConcurrentNfcTransfers() {
      return this.maxConcurrentNfcTransfers;
   }

   /**
    * Overrides the configured maximum number of concurrent NFC transfers per host.
    * @param maxConcurrentNfcTransfers
    */
   public void setMaxConcurrentNfcTransfers(int maxConcurrentNfcTransfers) {
      this.maxConcurrentNfcTransfers = maxConcurrentNfcTransfers;
   }

   /**
    * Get a new host selector for the given VCs.
    * @param srcVimHandle the source VC
    * @param destVimHandle the destination VC
    * @return the NFC host selector
    */
   public NfcHostSelector newHostSelector(VcVimHandle srcVimHandle,
                                          VcVimHandle destVimHandle,
                                          boolean streaming) {
      // The limit is copied into the strategy when it is built. Changing the maximum later does
      // not affect existing selectors.
      DefaultHostSelectionStrategy selectionStrategy =
         new DefaultHostSelectionStrategy(this, srcVimHandle,
                                          destVimHandle,
                                          getMaxConcurrentNfcTransfers(),
                                          streaming);
      return new NfcHostSelector(srcVimHandle, destVimHandle, selectionStrategy);
   }

   @Override
   public Logger getLogger() {
      return logger;
   }

   /**
    * Print more information regarding the current load on each of the hosts
    */
   public void logCurrentLoad() {
      // The guard skips the string building when debug logging is off.
      if (logger.isDebugEnabled()) {
         StringBuilder log = new StringBuilder("\n=== Current load on the hosts: \n");
         // Counts are read without a lock, so the printed load is a snapshot that may mix values
         // from different moments.
         for (ManagedObjectReference hostId : this.counters.keySet()) {
            log.append(
               String.format(" * %s:%-20s - %d\n",
                             hostId.getServerGuid(),
                             hostId.getValue(),
                             this.counters.get(hostId).get()
               )
            );
         }
         log.append("---\n");
         log.append("maxConcurrentNfcTransfers = " + getMaxConcurrentNfcTransfers() + "\n");
         log.append("===");
         logger.debug(log.toString());
      }
   }
}
