package com.vmware.transfer.config.server;

import java.net.URI;

/**
 * Obtains server configuration parameters needed to compose public/private URLs.
 */
public interface ServerSettings {

   /**
    * @return Public URI for Transfer Service.
    */
   URI getTransferPublicBaseUri();
}
