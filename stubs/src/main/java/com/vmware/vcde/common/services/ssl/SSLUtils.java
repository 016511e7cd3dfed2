// Stand-in for the TLS helpers: a TLS context trusting the given store (the JDK's default trust
// when null) and whatever the trust strategy accepts.
package com.vmware.vcde.common.services.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;

public final class SSLUtils {

   private SSLUtils() {
   }

   public static SSLContext getSSLContextFromKeyStore(final KeyStore trustStore, final TrustStrategy strategy) {
      try {
         return SSLContexts.custom().loadTrustMaterial(trustStore, strategy).build();
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Cannot create the TLS context", e);
      }
   }
}
