// Stand-in for the management API's datastore browser: a search, run as a task, for the files of
// a datastore folder whose names match a pattern.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import lombok.Data;

public interface DatastoreBrowser {

   /**
    * @param datastorePath the folder, e.g. "[ds1] dir/"
    * @return the task, whose result is a {@link SearchResults}
    */
   ManagedObjectReference search(String datastorePath, SearchSpec searchSpec) throws InvalidDatastore, FileFault;

   interface SearchSpec {

      FileInfo.Details getDetails();

      void setDetails(FileInfo.Details details);

      /** @return patterns in which "*" and "?" are wildcards and "\" quotes the next character */
      String[] getMatchPattern();

      void setMatchPattern(String[] matchPattern);

      Query[] getQuery();

      void setQuery(Query[] query);
   }

   /** A kind of file that a search looks for; a search with no query finds every file. */
   interface Query {
   }

   interface FileInfo {

      /** @return the size in bytes, or null when the search did not ask for sizes */
      Long getFileSize();

      /** Which details a search reports. */
      interface Details {

         boolean isFileSize();

         void setFileSize(boolean fileSize);

         void setFileType(boolean fileType);

         void setFileOwner(boolean fileOwner);
      }
   }

   @Data
   class SearchResults {
      private final FileInfo[] file;
   }
}
