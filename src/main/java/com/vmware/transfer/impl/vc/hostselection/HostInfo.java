/*
 * Pairs a host reference with its mount info for a datastore; equality and hashing use only the
 * host reference.
 */
package com.vmware.transfer.impl.vc.hostselection;

import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Host information useful for host selection in NFC transfers.
 */
public class HostInfo {
   private ManagedObjectReference hostRef;
   private MountInfo mountInfo;

   public HostInfo(ManagedObjectReference hostRef, MountInfo mountInfo) {
      this.hostRef = hostRef;
      this.mountInfo = mountInfo;
   }

   public ManagedObjectReference getHostRef() {
      return hostRef;
   }

   public MountInfo getMountInfo() {
      return mountInfo;
   }

   @Override
   public String toString() {
      return "{Host moref: " + hostRef.toString() + ", mountInfo: " + mountInfo + "}";
   }

   @Override
   public boolean equals(Object o) {
      if(this == o){
         return true;
      }
      if (!(o instanceof HostInfo)) {
         return false;
      }

      HostInfo that = (HostInfo) o;

      // Mount info is left out of the comparison, so retainAll, removeAll and contains in
      // HostConnectivity match two entries for the same host even when their mount info differs.
      if (!hostRef.equals(that.hostRef)) {
         return false;
      }

      return true;
   }

   @Override
   public int hashCode() {
      return this.hostRef.hashCode();
   }
}
