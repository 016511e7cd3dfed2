// Stand-in for the certificate thumbprint helper: the digest of the leaf certificate in the form
// clients send, upper-case hex pairs joined by ':' (AB:01:...).
package com.vmware.vcde.http;

import com.vmware.vcde.common.services.manifest.ChecksumAlgorithm;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Thumbprint {

   private static final Logger logger = LoggerFactory.getLogger(Thumbprint.class);

   private Thumbprint() {
   }

   /**
    * @param algorithm a digest name such as "SHA-1" or "SHA-256" ("SHA256" is taken too)
    * @return the thumbprint, or null for a missing chain or an unknown algorithm
    */
   public static String calculate(final X509Certificate[] chain, final String algorithm) {
      if (chain == null || chain.length == 0) {
         return null;
      }
      final ChecksumAlgorithm known = ChecksumAlgorithm.fromAlgorithm(algorithm);
      try {
         final byte[] digest = MessageDigest.getInstance(known != null ? known.getAlgorithm() : algorithm)
               .digest(chain[0].getEncoded());
         final StringBuilder thumbprint = new StringBuilder();
         for (byte b : digest) {
            if (thumbprint.length() > 0) {
               thumbprint.append(':');
            }
            thumbprint.append(String.format("%02X", b));
         }
         return thumbprint.toString();
      } catch (GeneralSecurityException e) {
         logger.warn("Cannot compute a {} thumbprint: {}", algorithm, e.toString());
         return null;
      }
   }
}
