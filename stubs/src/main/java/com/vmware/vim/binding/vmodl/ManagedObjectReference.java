// Stand-in for the management data model's reference to a managed object: a type, a value and the
// id of the server that owns the object; equal when all three are equal.
package com.vmware.vim.binding.vmodl;

import java.util.Objects;

public class ManagedObjectReference {

   private final String type;
   private final String value;
   private final String serverGuid;

   public ManagedObjectReference(final String type, final String value, final String serverGuid) {
      this.type = type;
      this.value = value;
      this.serverGuid = serverGuid;
   }

   public String getType() {
      return type;
   }

   public String getValue() {
      return value;
   }

   public String getServerGuid() {
      return serverGuid;
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof ManagedObjectReference)) {
         return false;
      }
      final ManagedObjectReference that = (ManagedObjectReference) o;
      return Objects.equals(type, that.type) && Objects.equals(value, that.value)
            && Objects.equals(serverGuid, that.serverGuid);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, value, serverGuid);
   }

   @Override
   public String toString() {
      return type + ":" + value + (serverGuid == null ? "" : "@" + serverGuid);
   }
}
