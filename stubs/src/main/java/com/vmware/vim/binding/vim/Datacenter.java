// Stand-in for the management API's datacenter: the datastores it holds.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface Datacenter {

   ManagedObjectReference[] getDatastore();
}
