// Stand-in for the management API's implementations of the session manager's data objects.
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.vim.SessionManager;

import lombok.Data;

public class SessionManager_Impl {

   @Data
   public static class HttpServiceRequestSpecImpl implements SessionManager.HttpServiceRequestSpec {
      private String url;
      private String method;
   }
}
