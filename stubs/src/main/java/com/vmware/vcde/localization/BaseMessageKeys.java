// Stand-in for the message key contract: a key of a message bundle, rendered in English or as a
// localizable message.
package com.vmware.vcde.localization;

import com.vmware.vapi.std.LocalizableMessage;

public interface BaseMessageKeys {

   String getBundleKey();

   String getDefault(Object... args);

   LocalizableMessage getLocalizable(Object... args);
}
