// Stand-in for the HTTP helpers.
package com.vmware.vcde.http;

public final class HttpUtils {

   private HttpUtils() {
   }

   /**
    * @return the host without the brackets of an IPv6 literal ("[::1]" gives "::1")
    */
   public static String adjustIpv6Hostname(final String host) {
      if (host != null && host.startsWith("[") && host.endsWith("]")) {
         return host.substring(1, host.length() - 1);
      }
      return host;
   }
}
