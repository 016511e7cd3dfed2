// Stand-in for the diagnostics value collector: the values of every component logger as JSON.
package com.vmware.vsphere.vcde.diagnostics.impl;

import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class DiagnosticsValueCollector {

   private static final DiagnosticsValueCollector INSTANCE = new DiagnosticsValueCollector();

   private final ObjectMapper mapper = new ObjectMapper();

   private DiagnosticsValueCollector() {
   }

   public static DiagnosticsValueCollector getInstance() {
      return INSTANCE;
   }

   /**
    * @return {"TS": {name: value, ...}, ...}
    */
   public String getDiagnosticValuesAsJsonString() {
      final Map<String, Map<String, String>> values = new LinkedHashMap<>();
      for (ComponentType type : ComponentType.values()) {
         values.put(type.name(), DiagnosticsLoggerFactory.getInstance().getLogger(type).getMetrics());
      }
      try {
         return mapper.writeValueAsString(values);
      } catch (JsonProcessingException e) {
         throw new IllegalStateException(e);
      }
   }
}
