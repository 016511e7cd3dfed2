package com.vmware.transfer.impl;

import com.vmware.vcde.http.HttpUtils;
import com.vmware.vcde.http.Thumbprint;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.TrustStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts HTTPS connections based on specified thumbprint
 *
 * This is a combination of TrustStrategy and HostnameVerifier; hostname verification
 * is skipped when the thumbprint has been accepted.
 *
 */
class ThumbprintTrustStrategy extends AbstractVerifier implements TrustStrategy {

   private final static Logger logger = LoggerFactory.getLogger(ThumbprintTrustStrategy.class);

   private String expectedThumbprint;
   private String thumbprintAlgorithm = "SHA-1";
   private X509Certificate[] serverChain;
   /**
    * The trust check and the hostname check share this state between the two calls. One instance
    * therefore assumes one handshake at a time.
    */
   private boolean thumbprintAccepted = false;

   /**
    * Set the thumbprint to verify.  If null, no certificate is accepted by thumbprint.
    *
    * @param thumbprint the expected thumbprint
    */
   public void setExpectedThumbprint(final String thumbprint) {
      expectedThumbprint = thumbprint;
   }

   /**
    * Get the thumbprint that will be verified.
    *
    * @return thumbprint
    */
   public String getExpectedThumbprint() {
      return expectedThumbprint;
   }

   /**
    * Set the algorithm to be used for the thumbprint.  If none is specified, the
    * default algorithm (currently SHA-1) is used.
    *
    * @param algorithm (e.g. SHA-1)
    */
   public void setThumbprintAlgorithm(final String algorithm) {
      // Null goes back to the SHA-1 default instead of being stored.
      thumbprintAlgorithm = algorithm != null ? algorithm : "SHA-1";
   }

   /**
    * Get the algorithm used for the thumbprint.
    *
    * @return algorithm
    */
   public String getThumbprintAlgorithm() {
      return thumbprintAlgorithm;
   }

   /**
    * @return a String representation of the server's certificate thumbprint using the
    * current algorithm.
    */
   public String getServerThumbprint() {
      return Thumbprint.calculate(serverChain, thumbprintAlgorithm);
   }

   /**
    * Verify the server's thumbprint as it is acquired.
    *
    * @param chain the server certificate chain
    * @param authType the authentication type based on the client certificate
    * @return true if the thumbprint is valid
    */
   @Override
   public boolean isTrusted(final X509Certificate[] chain, final String authType)
           throws CertificateException {
      serverChain = chain;
      // Reset on every handshake so an earlier acceptance never skips hostname checks for a
      // different chain.
      thumbprintAccepted = false;
      if (expectedThumbprint != null) {
         final String actualThumbprint = getServerThumbprint();
         // The comparison ignores case, so uppercase and lowercase hex forms of the thumbprint
         // both match.
         if (expectedThumbprint.equalsIgnoreCase(actualThumbprint)) {
            thumbprintAccepted = true;
            return true;
         } else {
            logger.info("SSL thumbprint mismatch: Received {}, expected {}",
                        actualThumbprint, expectedThumbprint);
         }
      }
      // False lets the normal trust managers decide instead of rejecting outright. Hostname
      // verification then still applies.
      return false;
   }

   /**
    * {@inheritDoc}.
    * <p>
    * If the thumprint has been accepted (i.e. in {@link #isTrusted( X509Certificate[], String)},
    * the host name does not need to be verified, and this method will immediately return without
    * performing verification.
    */
   @Override
   public void verify(final String host, final String[] cns, final String[] subjectAlts)
           throws SSLException {
      // Skips hostname matching only when this same strategy accepted the thumbprint.
      if (thumbprintAccepted) {
         // Certificate is accepted, hostname does not have to match CN
         return;
      } else {
         // The host name is passed through HttpUtils.adjustIpv6Hostname before checking, so an
         // IPv6 literal host can be matched.
         super.verify(HttpUtils.adjustIpv6Hostname(host), cns, subjectAlts, false);
      }
   }

}
