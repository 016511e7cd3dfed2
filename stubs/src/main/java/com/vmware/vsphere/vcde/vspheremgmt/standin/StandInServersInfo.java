// Stand-in for the list of management servers outside the cloud profile: the one stand-in server.
package com.vmware.vsphere.vcde.vspheremgmt.standin;

import com.vmware.vsphere.vcde.vspheremgmt.session.VcenterServersInfo;

public class StandInServersInfo implements VcenterServersInfo {

   private final ManagementServerStandIn server;

   public StandInServersInfo(final ManagementServerStandIn server) {
      this.server = server;
   }

   @Override
   public boolean areDatastoresAccessibleToAllServers() {
      return true;
   }

   @Override
   public String getCurrentVcenter() {
      return server.getServerGuid();
   }
}
