// Stand-in for the management API's datastore: name, summary (with its ds:// URL), browser and
// the hosts that mount it.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import lombok.Data;

public interface Datastore {

   ManagedObjectReference _getRef();

   String getName();

   Summary getSummary();

   /** @return the reference of the datastore's browser */
   ManagedObjectReference getBrowser();

   /** @return a mount for each host that has the datastore, or null when none has */
   HostMount[] getHost();

   @Data
   class Summary {
      private final String name;
      private final String url;
   }

   @Data
   class HostMount {
      private final ManagedObjectReference key;
      private final MountInfo mountInfo;
   }
}
