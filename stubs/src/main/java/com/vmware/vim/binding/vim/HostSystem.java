// Stand-in for the management API's host: runtime state, product version and certificate
// thumbprint.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.host.RuntimeInfo;

import lombok.Data;

public interface HostSystem {

   enum ConnectionState { connected, notResponding, disconnected }

   enum PowerState { poweredOn, poweredOff, standBy, unknown }

   RuntimeInfo getRuntime();

   Config getConfig();

   Summary getSummary();

   @Data
   class Config {
      private final AboutInfo product;
   }

   @Data
   class Summary {
      private final ConfigSummary config;
   }

   @Data
   class ConfigSummary {
      private final String sslThumbprint;
   }
}
