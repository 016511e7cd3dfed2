/*
 * Message keys for this project: each enum constant owns a MessageKeysUtil built from the constant
 * and the project name, and answers bundle-key, default-text and localizable-message lookups by
 * delegating to it.
 */
package com.vmware.transfer.impl;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.localization.MessageKeysUtil;

/**
 * A MessageKeys enum containing the message keys defined locally
 * in this project.
 */
public enum MessageKeys implements BaseMessageKeys {
   cannot_apply_manifest_checksum_information,
   configuration_key_not_found,
   configuration_value_empty,
   configuration_value_invalid,
   invalid_checksum_algorithm,
   invalid_manifest_checksum_algorithm,
   invalid_multiple_checksum_info;

   private static final String TS_MAIN_PROJECT_NAME = "ts-main";
   /**
    * Built once per constant as the enum initializes; reading TS_MAIN_PROJECT_NAME here is legal
    * only because it is a compile-time constant.
    */
   private final MessageKeysUtil util = new MessageKeysUtil(this, TS_MAIN_PROJECT_NAME);

   @Override
   public String getBundleKey() {
      return util.getBundleKey();
   }

   @Override
   public String getDefault(Object... args) {
      return util.getDefault(args);
   }

   @Override
   public LocalizableMessage getLocalizable(Object... args) {
      return util.getLocalizable(args);
   }
}
