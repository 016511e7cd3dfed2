// Stand-in for the restricted TLS socket factory of httpclient 4: TLS 1.2 and 1.3 only, with the
// given context and host name verifier.
package com.vmware.vsphere.vcde.http.apache;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

@SuppressWarnings("deprecation")
public class Apache4xRestrictedCipherSSLSocketFactory extends SSLSocketFactory {

   private static final String[] PROTOCOLS = {"TLSv1.2", "TLSv1.3"};

   public Apache4xRestrictedCipherSSLSocketFactory(final SSLContext sslContext,
                                                   final X509HostnameVerifier hostnameVerifier) {
      super(sslContext, PROTOCOLS, null, hostnameVerifier);
   }
}
