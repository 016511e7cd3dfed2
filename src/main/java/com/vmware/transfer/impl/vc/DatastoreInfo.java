/*
 * Groups a datastore's managed object references for its datacenter, the datastore itself and its
 * browser, together with its name and URL.
 */
package com.vmware.transfer.impl.vc;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import lombok.Data;

/**
 * The references and names of a datastore, as resolved from a datastore URI.
 */
@Data
public class DatastoreInfo {
   private ManagedObjectReference datacenterMoref;
   private ManagedObjectReference datastoreMoref;
   private ManagedObjectReference datastoreBrowserMoref;
   private String name;
   private String url;
}
