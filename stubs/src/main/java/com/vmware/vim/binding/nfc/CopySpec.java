// Stand-in for the file-copy (NFC) manager's copy request: a source and a destination, each a file
// on a host reached with the host's ticket, the file spec and the options.
package com.vmware.vim.binding.nfc;

public interface CopySpec {

   enum OperationType { copy, move }

   Location getSource();

   void setSource(Location source);

   Location getDestination();

   void setDestination(Location destination);

   /** @return the name of an {@link OperationType} */
   String getOpType();

   void setOpType(String opType);

   void setFileSpec(FileSpec fileSpec);

   CopyOptions getOption();

   void setOption(CopyOptions option);

   interface Location {

      /** @return the file's path on the host, e.g. "/vmfs/volumes/ds1/dir/a.bin" */
      String getFilePath();

      void setFilePath(String filePath);

      CnxSpec getCnxSpec();

      void setCnxSpec(CnxSpec cnxSpec);
   }

   /** How to reach the host's file-copy server. */
   interface CnxSpec {

      String getHost();

      void setHost(String host);

      int getPort();

      void setPort(int port);

      AuthData getAuthData();

      void setAuthData(AuthData authData);
   }

   interface AuthData {
   }

   interface CopyOptions {

      Boolean getOverwrite();

      Boolean getCreateParentDirectories();

      Boolean getReportProgress();
   }
}
