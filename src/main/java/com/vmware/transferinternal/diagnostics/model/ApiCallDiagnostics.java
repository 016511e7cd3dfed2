/*
 * A Lombok @Data bean that pairs an operation id and an API name with string counters keyed by
 * component.
 */
package com.vmware.transferinternal.diagnostics.model;

import java.util.Map;

import lombok.Data;

/**
 * The diagnostics recorded for one operation id.
 */
@Data
public class ApiCallDiagnostics {
   private String opId;
   private String apiName;
   private Map<String, String> componentCounters;
}
