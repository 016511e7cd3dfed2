// Stand-in for the message key helper: finds the key's text in the project's resource bundle
// (<project>.properties on the class path) and fills its {0}-style arguments.
package com.vmware.vcde.localization;

import com.vmware.vapi.std.LocalizableMessage;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

public class MessageKeysUtil {

   private final Enum<?> key;
   private final String project;

   public MessageKeysUtil(final Enum<?> key, final String project) {
      this.key = key;
      this.project = project;
   }

   public String getBundleKey() {
      return key.name();
   }

   public String getDefault(final Object... args) {
      return MessageFormat.format(template(), args);
   }

   public LocalizableMessage getLocalizable(final Object... args) {
      return new LocalizableMessage(getBundleKey(), template(),
            Arrays.stream(args).map(String::valueOf).collect(Collectors.toList()));
   }

   /** The key's text; the key name itself when the bundle lacks it. */
   private String template() {
      try {
         return ResourceBundle.getBundle(project, Locale.ROOT).getString(key.name());
      } catch (MissingResourceException e) {
         return key.name();
      }
   }
}
