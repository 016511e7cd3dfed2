package com.vmware.transfer.impl.vc;

import com.vmware.transferinternal.VcenterLoginInfoManagerTypes;

import java.util.Set;

/**
 * Access to the vCenter login information used for disk transfer
 */
public interface VcenterLoginInfoManager {

   /**
    * Retrieve login information of a certain vCenter by its guid
    *
    * @param vcServerGuid target vCenter guid
    * @return the login information
    */
   VcenterLoginInfoManagerTypes.VcenterLoginInfo getVcenterLoginInfo(String vcServerGuid);

   /**
    * @return vCenter guid of the current vCenter server
    */
   String getCurrentVcenter();

   /**
    * @return guid of the vCenter following the given one
    */
   String getNextVcenter(String vcServerGuid);

   /**
    * Whether a certain vCenter server guid is known.
    */
   boolean hasVcenter(String vcServerId);

   /**
    * @return guids of all known vCenters
    */
   Set<String> list();
}
