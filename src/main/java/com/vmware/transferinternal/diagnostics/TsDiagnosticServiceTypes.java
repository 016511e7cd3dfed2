/*
 * Holds TestResult, a Lombok @Data bean that carries a success flag, a message and a vAPI error
 * for one test.
 */
package com.vmware.transferinternal.diagnostics;

import com.vmware.vapi.std.errors.Error;

import lombok.Data;

/**
 * Types of the diagnostic operations.
 */
public interface TsDiagnosticServiceTypes {

   /**
    * The outcome of a connectivity test.
    */
   @Data
   class TestResult {
      private boolean success;
      private String msg;
      private Error error;
   }
}
