// Stand-in for the client of the inventory data service.
package com.vmware.vcde.common.services.pools;

import com.vmware.cis.data.ResourceModelTypes;

public interface ResourceModelClient {

   ResourceModelTypes.ResultSet query(ResourceModelTypes.QuerySpec querySpec);
}
