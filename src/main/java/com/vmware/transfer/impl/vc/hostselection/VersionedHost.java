/*
 * Pairs a host managed object reference with a HostVersion parsed from the version string at
 * construction. Equality and hashing use both, so the same host at a different major or minor
 * version counts as a different entry.
 */
package com.vmware.transfer.impl.vc.hostselection;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VersionedHost {

   private ManagedObjectReference hostRef;
   private HostVersion hostVersion;

   public VersionedHost(ManagedObjectReference hostRef, String hostVersion) {
      this.hostRef = hostRef;
      this.hostVersion = new HostVersion(hostVersion);
   }

   public ManagedObjectReference getHostRef() {
      return hostRef;
   }

   public HostVersion getVersion() {
      return hostVersion;
   }

   @Override
   public String toString() {
      return new StringBuilder().append("{Host moref: ").append(hostRef.toString())
                                .append(", version: ").append(hostVersion).append("}")
                                .toString();
   }

   /**
    * A null hostRef makes this, hashCode and toString throw NullPointerException.
    */
   @Override
   public boolean equals(Object obj) {

      if (this == obj) {
         return true;
      }

      if (!(obj instanceof VersionedHost)) {
         return false;
      }

      VersionedHost that = (VersionedHost)obj;

      if (!this.hostRef.equals(that.hostRef)) {
         return false;
      }

      if (!this.hostVersion.equals(that.hostVersion)) {
         return false;
      }

      return true;
   }

   @Override
   public int hashCode() {
      // Consistent with equals, since HostVersion hashes only the major and minor parts it
      // compares.
      int result = hostRef.hashCode();
      result = 31 * result + hostVersion.hashCode();
      return result;
   }

}
