// Stand-in for the diagnostics logger registry: one logger per component, and one per component
// and operation id.
package com.vmware.vsphere.vcde.diagnostics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DiagnosticsLoggerFactory {

   private static final DiagnosticsLoggerFactory INSTANCE = new DiagnosticsLoggerFactory();

   private final Map<ComponentType, DiagnosticsLogger> componentLoggers = new ConcurrentHashMap<>();
   private final Map<ComponentType, Map<String, DiagnosticsLogger>> operationLoggers = new ConcurrentHashMap<>();

   private DiagnosticsLoggerFactory() {
   }

   public static DiagnosticsLoggerFactory getInstance() {
      return INSTANCE;
   }

   public DiagnosticsLogger getLogger(final ComponentType type) {
      return componentLoggers.computeIfAbsent(type, t -> new DiagnosticsLogger(null));
   }

   public DiagnosticsLogger getLogger(final ComponentType type, final String operationId) {
      if (operationId == null) {
         return getLogger(type);
      }
      return operations(type).computeIfAbsent(operationId, DiagnosticsLogger::new);
   }

   /** Forgets what was recorded under the operation id. */
   public void clearLogger(final ComponentType type, final String operationId) {
      operations(type).remove(operationId);
   }

   /** Forgets everything recorded for the component, per operation id and in all. */
   public void clearLogger(final ComponentType type) {
      operations(type).clear();
      getLogger(type).clear();
   }

   private Map<String, DiagnosticsLogger> operations(final ComponentType type) {
      return operationLoggers.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
   }
}
