// Stand-in for the host name resolver helper.
package com.vmware.vcde.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class IPResolverUtil {

   private IPResolverUtil() {
   }

   /**
    * @return the address of the host, or null when it cannot be resolved
    */
   public static InetAddress getInetAddress(final String host) {
      if (host == null || host.isEmpty()) {
         return null;
      }
      try {
         return InetAddress.getByName(host);
      } catch (UnknownHostException e) {
         return null;
      }
   }
}
