package com.vmware.transfer.impl;

import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TransferThrottle manages bandwidth limits during transfers. Applies rate control at service level.
 *
 */
public class TransferThrottle {

   private static final Logger logger = LoggerFactory.getLogger(TransferThrottle.class);

   /**
    * Decimal megabit: 8 Mbit gives 8 * 1000000 / 8 = 1000000 bytes per second.
    */
   private static final int BITS_IN_MEGABIT = 1000000; // 10^6 (not 2^20)
   private static final long NO_LIMIT_RATE = Long.MAX_VALUE;

   /**
    * A value of 0 means no limit; isTotalBandwidthLimited tests only for a positive value.
    */
   private final AtomicLong totalBandwidthLimit; // in Bytes
   private final RateLimiter totalBandwidthLimiter;


   /**
    * The constructor does not reject negative values; a negative rate is treated as unlimited.
    */
   public TransferThrottle(final int totalBandwidthMbit) {
       final long bytes = mbitsToBytes(totalBandwidthMbit); // convert to bytes

       totalBandwidthLimit = new AtomicLong(bytes);

       if(isTotalBandwidthLimited()) {
          logger.info("Total bandwidth usage limited to {} mbit/sec.", totalBandwidthMbit);
          totalBandwidthLimiter = RateLimiter.create(bytes);
       } else {
          logger.info("Total bandwidth usage is unlimited.");
          // The limiter is always created, even when unlimited, so setTotalBandwidthRateLimit can
          // later call setRate on it.
          totalBandwidthLimiter = RateLimiter.create(NO_LIMIT_RATE);
       }

   }

   /**
    * Applies total bandwidth limit for given transferred bytes value.
    *
    * @param bytesTransfered Bytes transferred that need to be accounted in applied limits
    */
   public void throttleTotalBandwidth(final int bytesTransfered) {
      if(isTotalBandwidthLimited()) {
         // Blocks the caller until enough permits are free; one permit is one byte.
         totalBandwidthLimiter.acquire(bytesTransfered);
      }
   }

   /**
    * Returns current service level bandwidth rate limit in Mbits/sec units.
    */
   public int getTotalBandwidthRateLimit() {
      return bytesToMbits(totalBandwidthLimit.get());
   }

   /**
    * Sets service level bandwidth rate limit from given Mbits/sec integer value.
    * Setting it to zero results in no limit applied to total bandwidth transfer rate;
    * negative values are rejected.
    */

   public void setTotalBandwidthRateLimit(final int totalBandwidthMbit) {
      checkTotalBandwidthMbit(totalBandwidthMbit);

      final long bytes = mbitsToBytes(totalBandwidthMbit);

      // An equal value is skipped, so the limiter is not reset.
      if (totalBandwidthLimit.get() != bytes) {
         totalBandwidthLimit.set(bytes);

         if (isTotalBandwidthLimited()) {
            logger.info("Total bandwidth usage limited to {} mbit/sec.", totalBandwidthMbit);
            totalBandwidthLimiter.setRate(bytes);
         } else {
            logger.info("Total bandwidth usage is unlimited from now.");
            totalBandwidthLimiter.setRate(NO_LIMIT_RATE);
         }
      } else {
         logger.debug("Total bandwidth limit is already have the same value, so ignoring this rate limit change.");
      }
   }

   public boolean isTotalBandwidthLimited() {
      if(totalBandwidthLimit.get() > 0) {
         return true;
      }
      return false;
   }

   private void checkTotalBandwidthMbit(final int totalBandwidthMbit) {
      if (totalBandwidthMbit < 0) {
          throw new IllegalArgumentException("Total bandwidth should be positive number");
       }
   }

   private long mbitsToBytes(final int mbits) {
      // The long cast comes before multiplying, so large mbit values do not overflow int.
      return mbits * (long) BITS_IN_MEGABIT / 8;
   }

   private int bytesToMbits(final long bytes) {
      // Integer division drops fractions, e.g. 999999 bytes becomes 7 Mbit.
      return (int)(bytes * 8 / BITS_IN_MEGABIT);
   }
}
