package com.vmware.transferinternal.diagnostics.model;

/**
 * A sampled diagnostics value; only named as a result type.
 */
public class SampledValue {
}
