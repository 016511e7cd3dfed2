// Stand-in for the management-server client library's names of managed object types.
package com.vmware.vsphere.vcde.vspheremgmt.vim;

public final class VimTypes {

   private VimTypes() {
   }

   /** @return the type name that references to objects of the interface carry */
   public static String getWsdlName(final Class<?> type) {
      return type.getSimpleName();
   }
}
