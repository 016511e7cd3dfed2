// Stand-in for the remote call runtime's NotFound error: the named thing does not exist.
package com.vmware.vapi.std.errors;

import com.vmware.vapi.std.LocalizableMessage;

import java.util.List;

public class NotFound extends Error {

   private static final long serialVersionUID = 1L;

   public NotFound(final List<LocalizableMessage> messages) {
      super(messages);
   }
}
