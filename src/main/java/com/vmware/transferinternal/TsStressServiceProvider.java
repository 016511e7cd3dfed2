package com.vmware.transferinternal;

/**
 * The stress service of the transfer service; it has no operation of its own.
 */
public interface TsStressServiceProvider {
}
