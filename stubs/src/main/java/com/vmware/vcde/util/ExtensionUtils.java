// Stand-in for the file extension helpers.
package com.vmware.vcde.util;

public final class ExtensionUtils {

   private ExtensionUtils() {
   }

   /**
    * @return the extension of the last path segment with its dot, such as ".ovf"; "" when there
    *         is none
    */
   public static String getFileExtension(final String fileName) {
      if (fileName == null) {
         return "";
      }
      final int dot = fileName.lastIndexOf('.');
      return dot < 0 || dot < fileName.lastIndexOf('/') ? "" : fileName.substring(dot);
   }

   public static boolean isOvfFile(final String fileName) {
      return ".ovf".equalsIgnoreCase(getFileExtension(fileName));
   }

   /** A certificate file ends in .cert or .crt. */
   public static boolean isCertificateFile(final String fileName) {
      final String extension = getFileExtension(fileName);
      return ".cert".equalsIgnoreCase(extension) || ".crt".equalsIgnoreCase(extension);
   }
}
