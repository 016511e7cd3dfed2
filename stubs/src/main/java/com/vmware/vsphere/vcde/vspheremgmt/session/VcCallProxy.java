// Stand-in for the management-server client library's call proxy: runs the call on the given server
// and lets its exception through unchanged.
package com.vmware.vsphere.vcde.vspheremgmt.session;

public class VcCallProxy {

   public <T> T invokeVcCall(final String serverGuid, final VcCallable<T> callable) throws Exception {
      return callable.call(serverGuid);
   }
}
