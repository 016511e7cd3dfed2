// Stand-in for the remote call runtime's LocalizableMessage: a message id, its English template
// with {0}-style placeholders and the arguments that fill them.
package com.vmware.vapi.std;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

public class LocalizableMessage {

   private final String id;
   private final String defaultMessage;
   private final List<String> args;

   public LocalizableMessage(final String id, final String defaultMessage, final List<String> args) {
      this.id = id;
      this.defaultMessage = defaultMessage;
      this.args = args == null ? Collections.<String>emptyList() : args;
   }

   public String getId() {
      return id;
   }

   /**
    * @return the English text, with the arguments filled in when there are any
    */
   public String getDefaultMessage() {
      if (args.isEmpty() || defaultMessage == null) {
         return defaultMessage;
      }
      return MessageFormat.format(defaultMessage, args.toArray());
   }

   public List<String> getArgs() {
      return args;
   }
}
