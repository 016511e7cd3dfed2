// Stand-in for the service's trust store holder. The service has no trust store of its own, so
// callers fall back on the JDK's default trust.
package com.vmware.vcde.common.services.ssl;

import java.security.KeyStore;

public class VSphereKeyStore {

   /** @return null: there is no trust store of the service's own */
   public KeyStore getTrustStore() {
      return null;
   }
}
