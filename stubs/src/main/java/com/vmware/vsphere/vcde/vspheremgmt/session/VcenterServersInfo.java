// Stand-in for the management-server client library's list of the servers the service works with.
package com.vmware.vsphere.vcde.vspheremgmt.session;

public interface VcenterServersInfo {

   boolean areDatastoresAccessibleToAllServers();

   /** @return the id of the server used when a call names none */
   String getCurrentVcenter();
}
