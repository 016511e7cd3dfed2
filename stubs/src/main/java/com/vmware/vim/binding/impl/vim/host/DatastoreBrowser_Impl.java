// Stand-in for the management API's implementations of the datastore browser's data objects.
package com.vmware.vim.binding.impl.vim.host;

import com.vmware.vim.binding.vim.host.DatastoreBrowser;

import lombok.Data;

/**
 * Keeps few vSphere API fields: a file's size, and a disk query's capacity and thin flags.
 */
public class DatastoreBrowser_Impl {

   @Data
   public static class SearchSpecImpl implements DatastoreBrowser.SearchSpec {
      private DatastoreBrowser.FileInfo.Details details;
      private String[] matchPattern;
      private DatastoreBrowser.Query[] query;
   }

   @Data
   public static class FileInfoImpl implements DatastoreBrowser.FileInfo {
      private final Long fileSize;

      @Data
      public static class DetailsImpl implements DatastoreBrowser.FileInfo.Details {
         private boolean fileSize;
         private boolean fileType;
         private boolean fileOwner;
      }
   }

   /** Looks for virtual disks. */
   @Data
   public static class VmDiskQueryImpl implements DatastoreBrowser.Query {
      private DetailsImpl details;

      @Data
      public static class DetailsImpl {
         private boolean capacityKb;
         private boolean thin;
      }
   }
}
