/*
 * Declares the remote get, set and list operations on configuration settings; each one delivers
 * its result through the AsyncContext instead of returning a value.
 */
package com.vmware.transferinternal;

import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.Map;

/**
 * Remote operations on the transfer service's configuration keys.
 */
public interface TsConfigurationServiceProvider {

   void get(String configName, AsyncContext<String> asyncContext);

   void set(String configName, String configValue, AsyncContext<Void> asyncContext);

   void list(AsyncContext<Map<String, String>> asyncContext);
}
