// Stand-in for the management API's file-copy (NFC) service: tickets to a host's file-copy server.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface NfcService {

   /**
    * @return a ticket to the file-copy server of the host, for files of the datastore
    */
   HostServiceTicket fileManagement(ManagedObjectReference datastore, ManagedObjectReference host);
}
