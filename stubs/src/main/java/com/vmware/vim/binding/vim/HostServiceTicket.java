// Stand-in for the management API's ticket to a service of a host: where the service listens, the
// session id that it accepts, and the host's certificate thumbprint.
package com.vmware.vim.binding.vim;

import lombok.Data;

@Data
public class HostServiceTicket {
   private final String host;
   private final int port;
   private final String sessionId;
   private final String sslThumbprint;
}
