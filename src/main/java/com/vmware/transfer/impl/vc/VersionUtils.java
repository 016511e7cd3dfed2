/*
 * Decides whether host NFC copy works on a vCenter version by reading the number before the first
 * dot.
 */
package com.vmware.transfer.impl.vc;

import org.apache.commons.lang3.StringUtils;

public final class VersionUtils {

   private static final int NFC_COPY_MINIMAL_VC_MAJOR_VERSION = 6;

   /**
    * @return whether host NFC copy operation is supported on a  vCenter of certain version.
    */
   public static boolean isNfcCopySupportedOnVcVersion(String vcVersion) {
      boolean result = true;
      Integer majorVersion = extractVcMajorVersion(vcVersion);
      // Only a readable major version below 6 disables it: "5.5" gives 5 and false, while "6.7" or
      // a non-numeric first part such as "x.1" stays true.
      if (majorVersion != null && majorVersion < NFC_COPY_MINIMAL_VC_MAJOR_VERSION) {
         result = false;
      }
      return result;
   }

   private static Integer extractVcMajorVersion(String vcVersion) {
      String[] versionParts = vcVersion.split("\\.");
      if (versionParts.length > 0 && StringUtils.isNumeric(versionParts[0])) {
         return Integer.parseInt(versionParts[0]);
      } else {
         return null;
      }
   }
}
