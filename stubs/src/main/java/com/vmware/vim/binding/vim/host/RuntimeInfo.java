// Stand-in for the management API's runtime state of a host.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.HostSystem;

import lombok.Data;

@Data
public class RuntimeInfo {
   private final HostSystem.ConnectionState connectionState;
   private final HostSystem.PowerState powerState;
   private final boolean inMaintenanceMode;
}
