// Stand-in for the activation tracing context: the activation id and operation id of the work that
// the current thread does.
package com.vmware.vsphere.vcde.activation;

public final class Activation {

   private static final ThreadLocal<String[]> CURRENT = new ThreadLocal<>();

   private Activation() {
   }

   public static String getActivationId() {
      final String[] ids = CURRENT.get();
      return ids == null ? null : ids[0];
   }

   public static String getOperationId() {
      final String[] ids = CURRENT.get();
      return ids == null ? null : ids[1];
   }

   public static void set(final String activationId, final String operationId) {
      CURRENT.set(new String[] {activationId, operationId});
   }

   public static void clear() {
      CURRENT.remove();
   }
}
