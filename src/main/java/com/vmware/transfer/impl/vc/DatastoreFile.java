package com.vmware.transfer.impl.vc;

/**
 * Provides useful methods to access to datastore file
 * name and its paths in vmware specific format
 */
public class DatastoreFile {
   private String dsName;
   /** Parent directory of the file, relative to datastore */
   private String path;
   /** Name of file */
   private String fileName;

   /**
    * Creates DatastoreFile object from datastore name, and normalized
    * file name relative to datastore, e.g. "dir/vm_name.vmdk"
    */
   public DatastoreFile(String dsName, String filePath) {
      this.dsName = dsName;
      if (filePath.startsWith("/")) {
         filePath = filePath.substring(1);
      }
      // Splits at the last separator: "dir/sub/a.vmdk" gives path "dir/sub/" with a trailing slash
      // and fileName "a.vmdk"; a name with no separator gives an empty path.
      if (filePath.contains("/")) {
         int lastSep = filePath.lastIndexOf('/');
         fileName = filePath.substring(lastSep + 1);
         path = filePath.substring(0, lastSep) + "/";
      } else {
         path = "";
         fileName = filePath;
      }
   }

   public String getPath() {
      return path;
   }

   public String getFileName() {
      return fileName;
   }

   public String getDsFolder() {
      return new StringBuilder().append("[").append(dsName).append("]").toString();
   }

   /**
    * Produces the datastore path form, e.g. "[ds1] dir/"; the space follows the bracket even when
    * path is empty.
    */
   public String getDsPath() {
      return new StringBuilder()
            .append(getDsFolder())
            .append(" ")
            .append(path)
            .toString();
   }

   public String getFilePath() {
      return new StringBuilder()
            .append(getDsPath())
            .append(fileName)
            .toString();
   }

   @Override
   public String toString() {
      return getFilePath();
   }
}
