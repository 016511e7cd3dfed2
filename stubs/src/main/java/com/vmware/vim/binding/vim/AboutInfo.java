// Stand-in for the management API's product description (of the server or of a host).
package com.vmware.vim.binding.vim;

import lombok.Data;

@Data
public class AboutInfo {
   private final String version;
}
