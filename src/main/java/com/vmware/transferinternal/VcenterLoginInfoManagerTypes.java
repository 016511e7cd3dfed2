/*
 * Holds the login info value type; Lombok's @Data gives its two fields getters, setters, equals,
 * hashCode and toString.
 */
package com.vmware.transferinternal;

import lombok.Data;

/**
 * Types of the login info operations.
 */
public interface VcenterLoginInfoManagerTypes {

   /**
    * A management server the service may log in to.
    */
   @Data
   class VcenterLoginInfo {
      private String serverGuid;
      private String serverUrl;
   }
}
