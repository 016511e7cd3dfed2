// Stand-in for the logging facade whose messages use {0}-style placeholders; it writes through
// slf4j.
package com.vmware.vsphere.vcde.logging;

import java.text.MessageFormat;

public class Logger {

   private final org.slf4j.Logger delegate;

   public Logger(final org.slf4j.Logger delegate) {
      this.delegate = delegate;
   }

   public void error(final Throwable error, final String pattern, final Object... args) {
      if (delegate.isErrorEnabled()) {
         delegate.error(MessageFormat.format(pattern, args), error);
      }
   }
}
