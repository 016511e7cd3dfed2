// Stand-in for the lookup service's names of registered services, each with the setting that
// holds its public base URL here.
package com.vmware.vcde.common.services.lookup;

public enum Service {
   TransferService("transfersvc.public.url", "http://localhost:8080/ts/");

   private final String urlKey;
   private final String defaultUrl;

   Service(final String urlKey, final String defaultUrl) {
      this.urlKey = urlKey;
      this.defaultUrl = defaultUrl;
   }

   String getUrlKey() {
      return urlKey;
   }

   String getDefaultUrl() {
      return defaultUrl;
   }
}
