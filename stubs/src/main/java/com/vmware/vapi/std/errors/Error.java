// Stand-in for the remote call runtime's standard error: an unchecked exception carrying the
// messages for the caller.
package com.vmware.vapi.std.errors;

import com.vmware.vapi.std.LocalizableMessage;

import java.util.List;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties({"stackTrace", "cause", "suppressed", "localizedMessage", "message"})
public class Error extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private final List<LocalizableMessage> messages;

   public Error(final List<LocalizableMessage> messages) {
      this.messages = messages;
   }

   public List<LocalizableMessage> getMessages() {
      return messages;
   }

   @Override
   public String getMessage() {
      return messages.stream().map(LocalizableMessage::getDefaultMessage).collect(Collectors.joining("; "));
   }
}
