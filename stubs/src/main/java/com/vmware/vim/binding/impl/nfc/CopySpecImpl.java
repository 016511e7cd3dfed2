// Stand-in for the file-copy (NFC) manager's implementations of the copy request's data objects.
package com.vmware.vim.binding.impl.nfc;

import com.vmware.vim.binding.nfc.CopySpec;
import com.vmware.vim.binding.nfc.FileSpec;

import lombok.Data;
import lombok.ToString;

@Data
public class CopySpecImpl implements CopySpec {
   private Location source;
   private Location destination;
   private String opType;
   private FileSpec fileSpec;
   private CopyOptions option;

   @Data
   public static class LocationImpl implements CopySpec.Location {
      private String filePath;
      private CnxSpec cnxSpec;
   }

   @Data
   public static class CnxSpecImpl implements CopySpec.CnxSpec {
      private String host;
      private int port;
      private AuthData authData;
   }

   /** Authenticates with a ticket that the management server gave for the host. */
   @Data
   public static class TicketAuthDataImpl implements CopySpec.AuthData {
      @ToString.Exclude
      private final String sessionId;
      private final String sslThumbprint;
   }

   /** Authenticates with a user name and password; accepted when both ends are one host. */
   @Data
   public static class UsernamePasswdImpl implements CopySpec.AuthData {
      private final String username;
      @ToString.Exclude
      private final String password;
      private final String sslThumbprint;
   }

   @Data
   public static class CopyOptionsImpl implements CopySpec.CopyOptions {
      /** Whether an existing destination file is replaced. */
      private final Boolean overwrite;
      /** Whether missing folders of the destination are made. */
      private final Boolean createParentDirectories;
      /** Not used by the stand-in: a limit of the copy's bandwidth, null for none. */
      private final Long bandwidthLimitKbps;
      /** Not used by the stand-in: a checksum to verify the copy with, null for none. */
      private final String checksumAlgorithm;
      /** Whether the task reports progress. */
      private final Boolean reportProgress;
   }
}
