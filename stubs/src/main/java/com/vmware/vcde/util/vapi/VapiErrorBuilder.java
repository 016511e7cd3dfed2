// Stand-in for the remote call error builder: creates an error of the given class with its
// messages.
package com.vmware.vcde.util.vapi;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vcde.localization.BaseMessageKeys;

import java.util.Collections;
import java.util.List;

/**
 * Errors are built reflectively through a public constructor taking a List; a class without one
 * gives IllegalArgumentException.
 */
public class VapiErrorBuilder<T extends Error> {

   private final Class<T> errorClass;

   public VapiErrorBuilder(final Class<T> errorClass) {
      this.errorClass = errorClass;
   }

   /** An error without messages. */
   public T build() {
      return build(errorClass, Collections.<LocalizableMessage>emptyList());
   }

   public static <E extends Error> E build(final Class<E> errorClass, final BaseMessageKeys key,
                                           final Object... args) {
      return build(errorClass, Collections.singletonList(key.getLocalizable(args)));
   }

   public static <E extends Error> E build(final Class<E> errorClass, final List<LocalizableMessage> messages) {
      try {
         return errorClass.getConstructor(List.class).newInstance(messages);
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Cannot build " + errorClass.getName(), e);
      }
   }
}
