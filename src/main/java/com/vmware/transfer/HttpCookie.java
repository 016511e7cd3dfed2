/*
 * Holds one request cookie as a name and value pair, with accessors generated by Lombok.
 */
package com.vmware.transfer;

import lombok.Data;

/**
 * A cookie that an HTTP client endpoint sends with its request.
 */
@Data
public class HttpCookie {
   private String name;
   private String value;
}
