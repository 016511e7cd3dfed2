/*
 * Publishes the generic StressServiceImpl behaviour as a Spring service that also acts as the
 * transfer service's TsStressServiceProvider.
 */
package com.vmware.transfer.impl;

import com.vmware.transferinternal.TsStressServiceProvider;
import com.vmware.vsphere.vcde.diagnostics.impl.StressServiceImpl;

import org.springframework.stereotype.Service;

@Service("tsStressServiceImpl")
public class TsStressServiceImpl
extends StressServiceImpl
implements TsStressServiceProvider {
}
