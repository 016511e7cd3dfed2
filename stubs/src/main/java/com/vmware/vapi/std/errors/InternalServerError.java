// Stand-in for the remote call runtime's InternalServerError error: the call failed inside the service.
package com.vmware.vapi.std.errors;

import com.vmware.vapi.std.LocalizableMessage;

import java.util.List;

public class InternalServerError extends Error {

   private static final long serialVersionUID = 1L;

   public InternalServerError(final List<LocalizableMessage> messages) {
      super(messages);
   }
}
