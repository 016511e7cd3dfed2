// Stand-in for the management API's session manager: generic service tickets, whose id is the URL
// that serves the one request the ticket was asked for.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.fault.InvalidDatastore;

import lombok.Data;

public interface SessionManager {

   GenericServiceTicket acquireGenericServiceTicket(HttpServiceRequestSpec spec) throws InvalidDatastore;

   interface HttpServiceRequestSpec {

      enum Method { httpGet, httpPut, httpPost }

      String getUrl();

      void setUrl(String url);

      /** @return the name of a {@link Method} */
      String getMethod();

      void setMethod(String method);
   }

   @Data
   class GenericServiceTicket {
      private final String id;
      private final String sslThumbprint;
   }
}
