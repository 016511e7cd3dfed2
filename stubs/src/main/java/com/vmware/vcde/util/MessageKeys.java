// Stand-in for the shared message keys of the service libraries, with their English texts.
package com.vmware.vcde.util;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Keys carry their English text inline and fill {0} arguments with MessageFormat; no bundle is
 * read.
 */
public enum MessageKeys implements BaseMessageKeys {
   not_implemented("The operation is not implemented.");

   private final String text;

   MessageKeys(final String text) {
      this.text = text;
   }

   @Override
   public String getBundleKey() {
      return name();
   }

   @Override
   public String getDefault(final Object... args) {
      return MessageFormat.format(text, args);
   }

   @Override
   public LocalizableMessage getLocalizable(final Object... args) {
      return new LocalizableMessage(name(), text,
            Arrays.stream(args).map(String::valueOf).collect(Collectors.toList()));
   }
}
