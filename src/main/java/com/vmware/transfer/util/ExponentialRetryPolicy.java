package com.vmware.transfer.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the exponential back off retry policy (effectively returns step * (2^n))
 */
public class ExponentialRetryPolicy implements RetryPolicy {

    /**
     * Logs under the RetryPolicy logger, not this class's own.
     */
    private static final Logger logger = LoggerFactory.getLogger(RetryPolicy.class);

    private int step;
    private int minDelay;
    private int maxDelay;
    /**
     * Volatile only makes the count visible across threads; the increment is not atomic, so
     * concurrent callers may share an interval.
     */
    private volatile int retryCount = 0;
    private boolean maxDelayReached = false;

    public ExponentialRetryPolicy(int step, int minDelay, int maxDelay) {
        this.step = step;
        // Swapping keeps the clamp below consistent, so each interval falls between the smaller
        // and larger bound.
        if (minDelay > maxDelay) {
           logger.error("minDelay was set to a value ({}) larger than maxDelay ({}). Swapping.", minDelay, maxDelay);
           this.minDelay = maxDelay;
           this.maxDelay = minDelay;
        } else {
           this.minDelay = minDelay;
           this.maxDelay = maxDelay;
        }
    }

    @Override
    public int getRetryInterval() {
        int retryInterval = 0;

        // Compute next delay as step * (2 ^ retryCount), clamped to [minDelay, maxDelay]
        retryInterval = (int) Math.min(Math.pow(2.0, retryCount) * step, Integer.MAX_VALUE);
        if (retryInterval < minDelay) {
           retryInterval = minDelay;
        } else if (retryInterval > maxDelay) {
           retryInterval = maxDelay;
           // Once set, this flag stays true even though later intervals are also clamped.
           this.maxDelayReached = true;
        }
        // The count advances on every call, including clamped ones.
        retryCount++;
        return retryInterval;
    }

    /**
     * @return The number of retry intervals handed out so far
     */
    public int getRetryCount() {
       return retryCount;
    }

    /**
     * @return Was the maxium delay reached by the retry policy
     */
    public boolean getMaxDelayReached() {
       return maxDelayReached;
    }
}
