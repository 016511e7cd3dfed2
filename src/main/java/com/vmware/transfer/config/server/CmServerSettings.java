/*
 * Supplies the Transfer Service public base URI for the cls-enterprise profile. It asks the
 * injected LookupManager for the TransferService endpoint and returns that endpoint's URL. The
 * bean name is the same as the cloud variant's, so the active profile decides which implementation
 * is wired in.
 */
package com.vmware.transfer.config.server;

import com.vmware.vcde.common.services.lookup.LookupManager;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * ServerSettings implementation for the Cloud Manager Server profile.
 */
@Profile("cls-enterprise")
@Service("tsServerSettings")
public class CmServerSettings implements ServerSettings {

   /**
    * This field is injected by Spring after construction, so it is null until the bean is wired.
    */
   @Autowired
   private LookupManager lookupManager;

   @Override
   public URI getTransferPublicBaseUri() {
      return lookupManager
               .getVcdeServiceEndPoint(com.vmware.vcde.common.services.lookup.Service.TransferService, false)
               .getUrl();
   }

}
