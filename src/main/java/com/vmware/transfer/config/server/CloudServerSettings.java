/*
 * Builds the Transfer Service public base URI for the cls-cloud profile from the local machine's
 * IP address, using plain http, port 8080 and the /ts/ path.
 */
package com.vmware.transfer.config.server;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * ServerSettings implementation for the Cloud Server profile.
 */
@Profile("cls-cloud")
@Service("tsServerSettings")
public class CloudServerSettings implements ServerSettings {

   @Override
   public URI getTransferPublicBaseUri() {
      try {
         return URI.create(new StringBuilder()
                  .append("http://")
                  .append(InetAddress.getLocalHost().getHostAddress())
                  .append(":8080/ts/")
                  .toString());
      } catch (UnknownHostException e) {
         // If the local host name cannot be resolved, the checked exception is wrapped in an
         // unchecked one, so callers have nothing to declare.
         throw new RuntimeException("Unable to determine the current hostname", e);
      }
   }
}
