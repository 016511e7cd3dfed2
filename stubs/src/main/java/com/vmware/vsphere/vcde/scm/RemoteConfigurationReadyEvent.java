// Stand-in for the configuration store's ready event: published once the store is loaded and the
// application context is refreshed.
package com.vmware.vsphere.vcde.scm;

import org.springframework.context.ApplicationEvent;

public class RemoteConfigurationReadyEvent extends ApplicationEvent {

   private static final long serialVersionUID = 1L;

   public RemoteConfigurationReadyEvent(final Object source) {
      super(source);
   }
}
