// Stand-in for the service's trust store holder. Without a store of its own, callers fall back on
// the JDK's default trust.
package com.vmware.vcde.common.services.ssl;

import java.security.KeyStore;

public class VSphereKeyStore {

   private final KeyStore trustStore;

   public VSphereKeyStore() {
      this(null);
   }

   public VSphereKeyStore(final KeyStore trustStore) {
      this.trustStore = trustStore;
   }

   /** @return the trust store, or null when there is none */
   public KeyStore getTrustStore() {
      return trustStore;
   }
}
