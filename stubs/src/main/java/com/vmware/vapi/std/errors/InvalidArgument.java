// Stand-in for the remote call runtime's InvalidArgument error: an argument of the call is not acceptable.
package com.vmware.vapi.std.errors;

import com.vmware.vapi.std.LocalizableMessage;

import java.util.List;

public class InvalidArgument extends Error {

   private static final long serialVersionUID = 1L;

   public InvalidArgument(final List<LocalizableMessage> messages) {
      super(messages);
   }
}
