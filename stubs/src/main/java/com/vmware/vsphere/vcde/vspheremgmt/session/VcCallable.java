// Stand-in for the management-server client library's call made on one server.
package com.vmware.vsphere.vcde.vspheremgmt.session;

@FunctionalInterface
public interface VcCallable<T> {

   T call(String serverGuid) throws Exception;
}
