/*
 * Implements the diagnostics service operations, which report their outcome through the supplied
 * AsyncContext instead of returning a value. Several connectivity probes reply with fixed
 * TestResult values. The vCenter probe borrows a handle from the injected factory and makes one
 * real query. Connectivity failures come back as a TestResult with success false rather than as an
 * error. The per-operation calls read or clear the API_CALL_PROFILE diagnostics loggers held by
 * the DiagnosticsLoggerFactory singleton, addressed by opId.
 */
package com.vmware.transfer.util;

import com.vmware.transferinternal.diagnostics.TsDiagnosticServiceProvider;
import com.vmware.transferinternal.diagnostics.TsDiagnosticServiceTypes;
import com.vmware.transferinternal.diagnostics.model.ApiCallDiagnostics;
import com.vmware.transferinternal.diagnostics.model.SampledValue;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.MessageKeys;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vsphere.vcde.diagnostics.impl.DiagnosticsValueCollector;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * APIs implementation for Transfer Service debugging and profiling API.
 */
public class TsApiDiagnosticServiceImpl implements TsDiagnosticServiceProvider {

   private static Logger LOG = LoggerHelper.getLogger(TsApiDiagnosticServiceImpl.class.getName());
   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Override
   public void testEcho(String msg, AsyncContext<TsDiagnosticServiceTypes.TestResult> asyncContext) {
      // A constant reply with success true shows only that the request reached this service.
      TsDiagnosticServiceTypes.TestResult result = new TsDiagnosticServiceTypes.TestResult();
      result.setError(null);
      result.setMsg("Hello from TS!");
      result.setSuccess(true);
      asyncContext.setResult(result);
   }

   @Override
   public void testDatabaseConnectivity(AsyncContext<TsDiagnosticServiceTypes.TestResult> asyncContext) {
      TsDiagnosticServiceTypes.TestResult result = new TsDiagnosticServiceTypes.TestResult();
      // Not yet implemented
      result.setError(null);
      result.setMsg("testDatabaseConnectivity unimplemented");
      // Reports success false with a null error, so callers get no error object to inspect.
      result.setSuccess(false);
      asyncContext.setResult(result);
   }

   @Override
   public void testVirtualCenterConnectivity(AsyncContext<TsDiagnosticServiceTypes.TestResult> asyncContext) {
      TsDiagnosticServiceTypes.TestResult result = new TsDiagnosticServiceTypes.TestResult();
      // try-with-resources closes the handle on both the success and failure paths.
      try (VcVimHandle handle = this.vcVimHandleFactory.borrow()) {
         // Query the about info to check the connection
         handle.getSvc().getAboutinfo();

         // Reached only when the about-info query did not throw, so success reflects a completed
         // round trip to vCenter.
         result.setError(null);
         result.setSuccess(true);
         result.setMsg("connected to vc @ " + handle.getSvc().getUri());
      } catch (Exception e) {
         // Any failure, including a failed borrow, is reported in the result as a generic vAPI
         // Error with success false.
         result.setError(new VapiErrorBuilder(com.vmware.vapi.std.errors.Error.class).build());
         result.setSuccess(false);
         result.setMsg("failed to connect to vc");
      }
      asyncContext.setResult(result);
   }

   /**
    * Not yet implemented.
    */
   @Override
   public void testComponentManagerConnectivity(AsyncContext<TsDiagnosticServiceTypes.TestResult> asyncContext) {
      // Same fixed unsuccessful reply as the database probe.
      TsDiagnosticServiceTypes.TestResult result = new TsDiagnosticServiceTypes.TestResult();
      result.setError(null);
      result.setMsg("testComponentManagerConnectivity unimplemented");
      result.setSuccess(false);
      asyncContext.setResult(result);
   }

   @Override
   public void get(String opId, AsyncContext<ApiCallDiagnostics> asyncContext) {
      DiagnosticsLogger diagnostics =
            DiagnosticsLoggerFactory.getInstance().getLogger(ComponentType.API_CALL_PROFILE, opId);
      try {
         /* Get diagnostics */
         Map<String, String> simpleValues = diagnostics.getMetrics();
         // An empty metrics map is reported as NotFound instead of as an empty diagnostics object.
         if (simpleValues.isEmpty()) {
            asyncContext.setError(new VapiErrorBuilder(NotFound.class).build());
            return;
         }

         /* Return diagnostics */
         ApiCallDiagnostics diag = new ApiCallDiagnostics();
         diag.setOpId(opId);
         // Default used when the metrics lack an 'api_name' entry; the full map, including that
         // entry, is still returned as component counters.
         diag.setApiName("unknown_api");
         if (simpleValues.containsKey("api_name")) {
            diag.setApiName(simpleValues.get("api_name"));
         }
         diag.setComponentCounters(simpleValues);
         asyncContext.setResult(diag);
      } catch (Exception e) {
         // Any failure while reading or building the diagnostics becomes a detail-free
         // InternalServerError.
         asyncContext.setError(new VapiErrorBuilder(InternalServerError.class).build());
      }
   }

   @Override
   public void clear(String opId, AsyncContext<Void> asyncContext) {
      try {
         /* check opId */
         if (StringUtils.isBlank(opId)) {
            // A blank opId is a no-op, but the finally block still completes the call with a null
            // result.
            return;
         }

         /* retrieve the logger for this opId and clear it */
         DiagnosticsLoggerFactory.getInstance().clearLogger(ComponentType.API_CALL_PROFILE, opId);
      } catch (Exception e) {
         // Clearing failures are only logged; the caller still receives a null result from the
         // finally block.
         LOG.error(e, "Error while clearing diagnostics for opId={0}", opId);
      } finally {
         asyncContext.setResult(null);
      }
   }

   @Override
   public void clearAll(AsyncContext<Void> asyncContext) {
      try {
         DiagnosticsLoggerFactory.getInstance().clearLogger(ComponentType.API_CALL_PROFILE);
      } catch (Exception e) {
         LOG.error(e, "Error while clearing opId diagnostics");
      } finally {
         // Completes the call even when clearing failed.
         asyncContext.setResult(null);
      }
   }

   @Override
   public void list(AsyncContext<Map<String, SampledValue>> asyncContext) {
      // Always answers with a generic Error carrying the not_implemented message key.
      asyncContext.setError(VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class, MessageKeys.not_implemented));
   }

   @Override
   public void getDiagnosticsValues(AsyncContext<String> asyncContext) {
      // The collector supplies its values already serialized as one JSON string.
      String values = DiagnosticsValueCollector.getInstance().getDiagnosticValuesAsJsonString();
      asyncContext.setResult(values);
   }

   @Override
   public void garbageCollect(AsyncContext<Void> asyncContext) {
      // System.gc only requests a collection; the JVM may ignore it, and nothing about the outcome
      // is reported back.
      System.gc();
      asyncContext.setResult(null);
   }
}
