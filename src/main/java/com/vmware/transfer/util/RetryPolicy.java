package com.vmware.transfer.util;

/**
 * Interface specifying the next retry interval for a task
 */
public interface RetryPolicy {
    /**
     * @return the next period to wait for task
     */
    public int getRetryInterval();
}
