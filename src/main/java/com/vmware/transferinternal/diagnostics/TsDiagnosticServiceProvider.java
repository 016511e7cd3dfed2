/*
 * Declares the remote diagnostic operations: an echo and connectivity tests that answer a
 * TestResult, plus lookup and clearing of per-operation diagnostics keyed by an opId. It also
 * declares a listing of sampled values, a text dump of diagnostics values and a garbage collection
 * request. Each method returns nothing and hands its result, or bare completion for the Void ones,
 * to the AsyncContext.
 */
package com.vmware.transferinternal.diagnostics;

import com.vmware.transferinternal.diagnostics.model.ApiCallDiagnostics;
import com.vmware.transferinternal.diagnostics.model.SampledValue;
import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.Map;

/**
 * Remote diagnostic operations of the transfer service.
 */
public interface TsDiagnosticServiceProvider {

   void testEcho(String msg, AsyncContext<TsDiagnosticServiceTypes.TestResult> asyncContext);

   void testDatabaseConnectivity(AsyncContext<TsDiagnosticServiceTypes.TestResult> asyncContext);

   void testVirtualCenterConnectivity(AsyncContext<TsDiagnosticServiceTypes.TestResult> asyncContext);

   void testComponentManagerConnectivity(AsyncContext<TsDiagnosticServiceTypes.TestResult> asyncContext);

   void get(String opId, AsyncContext<ApiCallDiagnostics> asyncContext);

   void clear(String opId, AsyncContext<Void> asyncContext);

   void clearAll(AsyncContext<Void> asyncContext);

   void list(AsyncContext<Map<String, SampledValue>> asyncContext);

   void getDiagnosticsValues(AsyncContext<String> asyncContext);

   void garbageCollect(AsyncContext<Void> asyncContext);
}
