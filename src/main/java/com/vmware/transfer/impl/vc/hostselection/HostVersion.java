/*
 * Parses an ESX version string such as "6.7.0" into integer major and minor parts and orders
 * versions by them, major first. The instance form gives compareTo, equals and hashCode, which all
 * agree with each other. The static helpers parse both strings on each call and compare them
 * without building objects. Any part past the minor is ignored, so "6.7.0" and "6.7.3" compare as
 * equal.
 */
package com.vmware.transfer.impl.vc.hostselection;

import org.apache.commons.lang3.StringUtils;

/**
 * Caches the parsed version information of an ESX host
 *
 */
public class HostVersion implements Comparable<HostVersion> {
   
   /**
    * Minimum ESX version which supports ticket based authentication for NFC copy.
    */
   public static final String MIN_VERSION_WITH_TICKET_AUTH_SUPPORT_FOR_NFC_COPY = "6.0";
   
   /**
    * Minimum ESX version which supports username based authentication for NFC copy.
    */
   public static final String MIN_VERSION_WITH_USERNAME_AUTH_SUPPORT_FOR_NFC_COPY = "5.1";
   
   /**
    * Fake user name sent for NFC copy on the same host.
    */
   public static final String FAKE_USERNAME_FOR_SAME_HOST_NFC_COPY = "username";
   
   /**
    * @see FAKE_USERNAME_FOR_SAME_HOST_NFC_COPY
    */
   public static final String FAKE_PASSWORD_FOR_SAME_HOST_NFC_COPY = "password";
   
   /**
    * Each is -1 when that part of the string is missing or is not all digits.
    */
   private int majorVersion;
   private int minorVersion;
   private String versionInfo;
   
   /**
    * A null string throws NullPointerException from the parse step; the raw string is kept
    * unchanged for toString.
    */
   public HostVersion(String versionInfo) {
      this.versionInfo = versionInfo;
      this.majorVersion = parseMajorVersion(versionInfo);
      this.minorVersion = parseMinorVersion(versionInfo);
   }
   
   public String getVersionInfo() {
      return versionInfo;
   }
   
   public int getMajorVersion() {
      return majorVersion;
   }
   
   public int getMinorVersion() {
      return minorVersion;
   }
   
   /**
    * Example: "6.5" against "6.0" has equal majors, so it falls to 5 >= 0 and returns true; "5.5"
    * against "6.0" returns false on the majors alone.
    */
   public static boolean isEqualToOrGreaterThan(String thisVersionInfo, String thatVersionInfo) {
      int thisMajorVersion = parseMajorVersion(thisVersionInfo);
      int thisMinorVersion = parseMinorVersion(thisVersionInfo);
      int thatMajorVersion = parseMajorVersion(thatVersionInfo);
      int thatMinorVersion = parseMinorVersion(thatVersionInfo);
       
      // The minor version only matters when the major versions are equal
      if (thisMajorVersion != thatMajorVersion) {
         return thisMajorVersion > thatMajorVersion;
      }
       
      return thisMinorVersion >= thatMinorVersion;
   }
   
   /**
    * Always the opposite of isEqualToOrGreaterThan for the same two strings.
    */
   public static boolean isLesserThan(String thisVersionInfo, String thatVersionInfo) {
      int thisMajorVersion = parseMajorVersion(thisVersionInfo);
      int thisMinorVersion = parseMinorVersion(thisVersionInfo);
      int thatMajorVersion = parseMajorVersion(thatVersionInfo);
      int thatMinorVersion = parseMinorVersion(thatVersionInfo);
         
      // The minor version only matters when the major versions are equal
      if (thisMajorVersion != thatMajorVersion) {
         return thisMajorVersion < thatMajorVersion;
      }
      
      return thisMinorVersion < thatMinorVersion;
   }

   @Override
   public String toString() {
     return versionInfo;
   }
   
   @Override
   public int compareTo(HostVersion hostVersion) {
     if (majorVersion < hostVersion.getMajorVersion()) {
       return -1;
     } else if (majorVersion > hostVersion.getMajorVersion()) {
       return 1;
     } else if (minorVersion < hostVersion.getMinorVersion()) {
       return -1;
     } else if (minorVersion > hostVersion.getMinorVersion()) {
       return 1;
     }
     return 0;
   }
   
   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      
      if (!(o instanceof HostVersion)) {
         return false;
      }
      
      HostVersion that = (HostVersion)o;
      
      // Equality therefore follows compareTo, so versions that differ only past the minor part are
      // equal.
      if (compareTo(that) == 0) {
        return true;
      }
      
      return false;
   }
   
   /**
    * For "6.7" this gives 31 * 6 + 7 = 193.
    */
   @Override
   public int hashCode() {
     // Based on the same fields as equals
     return 31 * majorVersion + minorVersion;
   }
   
   public static int parseMajorVersion(String versionInfo) {
      String[] versionParts = versionInfo.split("\\.");
      // A leading part with a sign or letters, such as "6u2", yields -1 instead of a
      // NumberFormatException.
      if (versionParts.length > 0 && StringUtils.isNumeric(versionParts[0])) {
         return Integer.parseInt(versionParts[0]);
      }
      
      return -1;
   }
   
   public static int parseMinorVersion(String versionInfo) {
      String[] versionParts = versionInfo.split("\\.");
      // Needs at least two dot-separated parts, so "6" gives -1 here while its major is 6.
      if (versionParts.length > 1 && StringUtils.isNumeric(versionParts[1])) {
         return Integer.parseInt(versionParts[1]);
      }
      
      return -1;
   }

}
