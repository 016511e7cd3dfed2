/*
 * Declares one remote operation that takes a list of management server GUID and URL pairs and
 * completes through the AsyncContext with no result.
 */
package com.vmware.transferinternal;

import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.List;

/**
 * Remote operation that hands the service the management servers it may log in to.
 */
public interface VcenterLoginInfoManagerProvider {

   void setLoginInfos(List<VcenterLoginInfoManagerTypes.VcenterLoginInfo> loginInfos,
                      AsyncContext<Void> asyncContext);
}
