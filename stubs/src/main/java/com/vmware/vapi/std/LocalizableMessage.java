// Stand-in for the remote call runtime's LocalizableMessage: an English template with {0}-style
// placeholders and the arguments that fill them. The message id is taken for the callers' sake;
// nothing reads it back.
package com.vmware.vapi.std;

import java.text.MessageFormat;
import java.util.List;

public class LocalizableMessage {

   private final String defaultMessage;
   private final List<String> args;

   public LocalizableMessage(final String id, final String defaultMessage, final List<String> args) {
      this.defaultMessage = defaultMessage;
      this.args = args;
   }

   /**
    * @return the English text, with the arguments filled in when there are any
    */
   public String getDefaultMessage() {
      // The public class returns the stored template with the arguments unfilled; only this stub
      // formats it.
      if (args.isEmpty()) {
         return defaultMessage;
      }
      return MessageFormat.format(defaultMessage, args.toArray());
   }
}
