// Stand-in for the pool of inventory data service clients.
package com.vmware.vsphere.vcde.vspheremgmt.standin;

import com.vmware.vcde.common.services.pools.ResourceModelClient;
import com.vmware.vcde.util.PooledAutoCloseFactory;

public class StandInResourceModelClientFactory extends PooledAutoCloseFactory<ResourceModelClient> {

   private final ManagementServerStandIn server;

   public StandInResourceModelClientFactory(final ManagementServerStandIn server) {
      this.server = server;
   }

   @Override
   protected ResourceModelClient create() {
      return new StandInResourceModelClient(server);
   }
}
