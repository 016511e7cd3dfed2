// Stand-in for the lookup service client: the service registrations come from settings, the
// public URL of each own service and the management server URLs (lookup.managementServer.urls, comma
// separated).
package com.vmware.vcde.common.services.lookup;

import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LookupManager {

   static final String MANAGEMENT_SERVER_URLS_KEY = "lookup.managementServer.urls";
   static final String DEFAULT_MANAGEMENT_SERVER_URLS = "https://localhost/sdk";

   private final ConfigurationService configurationService;

   public LookupManager(final ConfigurationService configurationService) {
      this.configurationService = configurationService;
   }

   /**
    * @param useCache taken for the callers' sake; the settings are read on every call
    */
   public ServiceRegistration.Endpoint getVcdeServiceEndPoint(final Service service, final boolean useCache) {
      return new ServiceRegistration.Endpoint(
            URI.create(configurationService.getString(service.getUrlKey(), service.getDefaultUrl())));
   }

   /**
    * @return one registration per management server URL, each with that one endpoint; the flags
    *         are taken for the callers' sake
    */
   public ServiceRegistration.Info[] getVpxdServices(final boolean useCache, final boolean localOnly) {
      final List<ServiceRegistration.Info> services = new ArrayList<>();
      for (String url : configurationService.getString(MANAGEMENT_SERVER_URLS_KEY, DEFAULT_MANAGEMENT_SERVER_URLS).split(",")) {
         if (!url.trim().isEmpty()) {
            services.add(new ServiceRegistration.Info(
                  new ServiceRegistration.Endpoint[] {new ServiceRegistration.Endpoint(URI.create(url.trim()))}));
         }
      }
      return services.toArray(new ServiceRegistration.Info[0]);
   }
}
