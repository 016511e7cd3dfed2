/*
 * Holds the source and destination hosts chosen for one disk transfer.
 */
package com.vmware.transfer.impl.vc.hostselection;

/**
 * DTO holding a selection of source host and dest host.
 */
public class HostSelection {
   private final VersionedHost sourceHost;
   private final VersionedHost destHost;

   /**
    * Both ends are null; DefaultHostSelectionStrategy tests for it with ==, so return this
    * constant rather than a new empty pair.
    */
   public final static HostSelection EMPTY = new HostSelection(null, null);

   public HostSelection(VersionedHost sourceHost, VersionedHost destHost) {
      this.sourceHost = sourceHost;
      this.destHost = destHost;
   }

   public VersionedHost getSourceHost() {
      return sourceHost;
   }

   public VersionedHost getDestHost() {
      return destHost;
   }

   public boolean isSameHost() {
      return sourceHost.equals(destHost);
   }
}
