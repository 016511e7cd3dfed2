// Stand-in for the lookup service's registration records: a registered service and its endpoints.
package com.vmware.vim.binding.lookup;

import java.net.URI;

/**
 * Keeps only endpoint URLs of the lookup service's registration records.
 */
public final class ServiceRegistration {

   private ServiceRegistration() {
   }

   public static class Info {

      private final Endpoint[] serviceEndpoints;

      public Info(final Endpoint[] serviceEndpoints) {
         this.serviceEndpoints = serviceEndpoints;
      }

      public Endpoint[] getServiceEndpoints() {
         return serviceEndpoints;
      }
   }

   public static class Endpoint {

      private final URI url;

      public Endpoint(final URI url) {
         this.url = url;
      }

      public URI getUrl() {
         return url;
      }
   }
}
