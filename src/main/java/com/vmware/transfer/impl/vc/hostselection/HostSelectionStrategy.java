package com.vmware.transfer.impl.vc.hostselection;

public interface HostSelectionStrategy {
   /**
    * Select source and destination host for disk transfer task.
    * @param hostConnectivity information about current host connectivity for the datastores
    * @return the selected hosts. If no hosts are available (null, null) is returned
    */
   public HostSelection select(HostConnectivity hostConnectivity);
}
