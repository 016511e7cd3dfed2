// Stand-in for the management API's description of how a host mounts a datastore.
package com.vmware.vim.binding.vim.host;

import lombok.Data;

@Data
public class MountInfo {
   private final Boolean accessible;
   private final Boolean mounted;
}
