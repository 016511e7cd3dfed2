// Stand-in for the management-server client library's conversions between ids and references.
package com.vmware.vsphere.vcde.vspheremgmt.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public final class IdUtils {

   private IdUtils() {
   }

   /** @return a reference of the given type and value that names no server */
   public static ManagedObjectReference getMoRef(final String type, final String value) {
      return new ManagedObjectReference(type, value, null);
   }
}
