/*
 * Defines the transfer service's configurable settings as a fixed set of constants. Each constant
 * bundles a property key, the keys of its title and description text, a value type, and a list of
 * XML Schema-style facets that bound the allowed values. The private constructors build these
 * through ScmConfigurationUtil when the class loads, and they mark entries that need a restart
 * with a rebootRequired attribute. fromName maps a raw property name back to its constant.
 * validate checks a candidate value against the constant's type and facets, and returns false
 * rather than throwing when an integer value cannot be parsed.
 */
package com.vmware.transfer.config;

import com.vmware.cis.cm.common.ScmDataTypes;
import com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacet;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacetType;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacetType.XSFacetTypeChoice;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vsphere.vcde.scm.ScmConfigurationUtil;

/**
 *
 * This enum contains the list of the properties which can be configured
 * as well as their descriptions and constraints.
 *
 *
 */
public enum ConfigKey {

   /**
    * Accepts any integer from 0 upward with no upper bound; passes false, so no rebootRequired
    * attribute is attached.
    */
   TRANSFER_THROTTLING_BANDWIDTH_TOTAL(
         "transfer.throttling.bandwidth.total.mbitsec",
         "transfer.throttling.bandwidth.total.mbitsec.title",
         "transfer.throttling.bandwidth.total.mbitsec.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()), new XSFacet[] { ScmConfigurationUtil
               .facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(
                     0)) }, false),

   /**
    * Accepts 1 through 100: MINEXCLUSIVE 0 rejects 0 and MAXINCLUSIVE 100 accepts 100. It is one
    * of only two keys that pass true, so it carries the rebootRequired attribute.
    */
   TRANSFER_THREADS_POOL_SIZE(
         "transfer.threads.poolSize",
         "transfer.threads.poolSize.title",
         "transfer.threads.poolSize.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] {ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MINEXCLUSIVE, new Integer(0)),
                        ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MAXINCLUSIVE, new Integer(100))}, true),

   /**
    * Same shape as the pool size key above but capped at 20, and also marked rebootRequired.
    */
   PRIORITY_TRANSFER_THREADS_POOL_SIZE(
         "transfer.threads.priorityPoolSize",
         "transfer.threads.priorityPoolSize.title",
         "transfer.threads.priorityPoolSize.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] {ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MINEXCLUSIVE, new Integer(0)),
                        ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MAXINCLUSIVE, new Integer(20))}, true),

   /**
    * Both bounds are inclusive, so 1024 and 1048576 pass while 1023 fails.
    */
   TRANSFER_ITEM_BUFFER_SIZE(
         "transfer.item.bufferSize.bytes",
         "transfer.item.bufferSize.bytes.title",
         "transfer.item.bufferSize.bytes.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] {ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(1024)),
                        ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MAXINCLUSIVE, new Integer(1048576))}, false),

   /**
    * MINEXCLUSIVE with 1 means a value of 1 fails and 2 is the smallest accepted value.
    */
   TRANSFER_ITEM_TARGET_FLUSH_INTERVAL(
         "transfer.item.target.flushInterval.seconds",
         "transfer.item.target.flushInterval.seconds.title",
         "transfer.item.target.flushInterval.seconds.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] {ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MINEXCLUSIVE, new Integer(1))}, false),

   /**
    * Inclusive range of 2048 to 2097152.
    */
   TRANSFER_HTTP_CLIENT_BUFFER_SIZE(
         "transfer.httpClient.bufferSize.bytes",
         "transfer.httpClient.bufferSize.bytes.title",
         "transfer.httpClient.bufferSize.bytes.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] {ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(2048)),
                        ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MAXINCLUSIVE, new Integer(2097152))}, false),

   /**
    * Inclusive range of 256 to 4096.
    */
   TRANSFER_HTTP_CLIENT_SOCKET_BUFFER_SIZE(
         "transfer.httpClient.socket.bufferSize.bytes",
         "transfer.httpClient.socket.bufferSize.bytes.title",
         "transfer.httpClient.socket.bufferSize.bytes.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] {ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(256)),
                        ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MAXINCLUSIVE, new Integer(4096))}, false),

   /**
    * Any positive integer is accepted; 0 fails the exclusive lower bound, as for the other timeout
    * keys below.
    */
   TRANSFER_HTTP_SOCKET_TIMEOUT(
         "transfer.httpClient.socket.timeout.seconds",
         "transfer.httpClient.socket.timeout.seconds.title",
         "transfer.httpClient.socket.timeout.seconds.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] {ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MINEXCLUSIVE, new Integer(0))}, false),

   TRANSFER_HTTP_REQUEST_TIMEOUT(
         "transfer.http.request.timeout.seconds",
         "transfer.http.request.timeout.seconds.title",
         "transfer.http.request.timeout.seconds.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] {ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MINEXCLUSIVE, new Integer(0))}, false),

   TRANSFER_NFC_SOCKET_TIMEOUT(
	      "transfer.nfcClient.socket.timeout.seconds",
	      "transfer.nfcClient.socket.timeout.seconds.title",
	      "transfer.nfcClient.socket.timeout.seconds.description",
	      ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
	      new XSFacet[] {ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MINEXCLUSIVE, new Integer(0))}, false),

   TRANSFER_NFC_EAGER_DISK_WRITE_TIMEOUT(
         "transfer.nfcClient.eagerdisk.write.timeout.seconds",
         "transfer.nfcClient.eagerdisk.write.timeout.seconds.title",
         "transfer.nfcClient.eagerdisk.write.timeout.seconds.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] {ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MINEXCLUSIVE, new Integer(0))}, false),

   /**
    * Accepts 1 through 64, since the lower bound is exclusive and the upper is inclusive.
    */
   TRANSFER_NFC_MAX_CONCURRENT_TRANSFERS_PER_HOST(
         "transfer.nfcClient.max.concurrent.transfers.per.host",
         "transfer.nfcClient.max.concurrent.transfers.per.host.title",
         "transfer.nfcClient.max.concurrent.transfers.per.host.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] {ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MINEXCLUSIVE, new Integer(0)),
                        ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MAXINCLUSIVE, new Integer(64))}, false),

   /**
    * A string type with no facets, so validate accepts any text. The default is the no-proxy
    * marker from Constants.
    */
   TRANSFER_HTTP_CLIENT_HTTP_PROXY_HOST(
         "transfer.httpClient.http.proxyHost",
         "transfer.httpClient.http.proxyHost.title",
         "transfer.httpClient.http.proxyHost.description",
         ScmConfigurationUtil.type(ScmDataTypes.STRING.toString()),
         new XSFacet[0],
         Constants.PROXY_HOST_CONFIG_VALUE_NO_PROXY,
         false),

   /**
    * Port range 0 to 65535 inclusive. The default is the string form of the no-proxy port
    * constant, which lies inside that range.
    */
   TRANSFER_HTTP_CLIENT_HTTP_PROXY_PORT(
         "transfer.httpClient.http.proxyPort",
         "transfer.httpClient.http.proxyPort.title",
         "transfer.httpClient.http.proxyPort.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] {ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0)),
                        ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MAXINCLUSIVE, new Integer(65535))},
         Integer.toString(Constants.PROXY_PORT_CONFIG_VALUE_NO_PROXY),
         false),

   TRANSFER_HTTP_CLIENT_HTTPS_PROXY_HOST(
         "transfer.httpClient.https.proxyHost",
         "transfer.httpClient.https.proxyHost.title",
         "transfer.httpClient.https.proxyHost.description",
         ScmConfigurationUtil.type(ScmDataTypes.STRING.toString()),
         new XSFacet[0],
         Constants.PROXY_HOST_CONFIG_VALUE_NO_PROXY,
         false),

   TRANSFER_HTTP_CLIENT_HTTPS_PROXY_PORT(
         "transfer.httpClient.https.proxyPort",
         "transfer.httpClient.https.proxyPort.title",
         "transfer.httpClient.https.proxyPort.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] {ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0)),
                        ScmConfigurationUtil.facet(XSFacetType.XSFacetTypeChoice.MAXINCLUSIVE, new Integer(65535))},
         Integer.toString(Constants.PROXY_PORT_CONFIG_VALUE_NO_PROXY),
         false);

   /**
    * Constants definitions of values to be used in {@link ConfigKey} element definitions above.
    */
   public static class Constants {
      /**
       * Used as the default of both proxy host keys; as a facet-free string it passes validate
       * like any other host text.
       */
      public static final String PROXY_HOST_CONFIG_VALUE_NO_PROXY = "{no-proxy}";

      public static final int PROXY_PORT_CONFIG_VALUE_NO_PROXY = 0;
   }

   /**
    * Matched exactly by fromName; if two constants shared a name, the first in declaration order
    * would win.
    */
   private final String keyName;
   private final String title;
   private final String description;
   /**
    * Its getName() result selects the branch taken in validate.
    */
   private final TypeDescriptor type;
   /**
    * Checked in array order by validate; it is empty for the string keys.
    */
   private final XSFacet[] constraintParams;
   /**
    * Null for keys built through the six-argument constructor; only the four proxy keys set it.
    */
   private final String defaultStringValue;
   /**
    * Stays null unless requiresRestart was true; it is not final because only that branch assigns
    * it.
    */
   private KeyAnyValue[] additionalProp;

   private ConfigKey(final String keyName,
                     final String title,
                     final String description,
                     final TypeDescriptor type,
                     final XSFacet[] constraintParams,
                     final boolean requiresRestart) {
      // Delegates to the full constructor with a null default value.
      this(keyName, title, description, type, constraintParams, null, requiresRestart);
   }

   private ConfigKey(final String keyName,
                     final String title,
                     final String description,
                     final TypeDescriptor type,
                     final XSFacet[] constraintParams,
                     final String defaultStringValue,
                     final boolean requiresRestart) {
      this.keyName = keyName;
      this.title = title;
      this.description = description;
      this.type = type;
      this.constraintParams = constraintParams;
      if (requiresRestart) {
         // A single rebootRequired attribute built by ScmConfigurationUtil.attr.
         this.additionalProp = new KeyAnyValue[] {ScmConfigurationUtil.attr("rebootRequired")};
      }
      this.defaultStringValue = defaultStringValue;
   }

   public String keyName() {
      return keyName;
   }

   public String title() {
      return title;
   }

   public String description() {
      return description;
   }

   public TypeDescriptor type() {
      return type;
   }

   /**
    * Returns the stored array itself, so a caller that changes its elements changes what later
    * validate calls check.
    */
   public XSFacet[] constraintParams() {
      return constraintParams;
   }

   public String defaultStringValue() {
      return defaultStringValue;
   }

   /**
    * Returns null for every key except the two thread pool sizes.
    */
   public KeyAnyValue[] getAdditionalProps() {
      return additionalProp;
   }

   /**
    * Linear scan over values() using an exact, case-sensitive match. A null or unknown name
    * returns null, because equals(null) is false.
    */
   public static ConfigKey fromName(final String name) {
      for (ConfigKey key : ConfigKey.values()) {
         if (key.keyName().equals(name)) {
            return key;
         }
      }
      return null;
   }

   /**
    * value must be non-null, since both branches call toString() on it. For any type name other
    * than the two handled here, the result stays false.
    */
   public boolean validate(final Object value) {
      boolean valid = false;
      switch (type().getName()) {
         //Integers support MINEXCLUSIVE, MININCLUSIVE and MAXINCLUSIVE facets; any other facet fails validation
         case "INTEGER": {
            // Starts as true so each facet can only narrow it; with no facets, any parsable
            // integer passes.
            valid = true;
            Integer intValue = null;
            try {
               // Parses the value's text form, so Integer objects and numeric strings both work.
               // "abc", or "2147483648" (beyond int range), returns false here.
               intValue = Integer.valueOf(value.toString());
            } catch (final NumberFormatException n) {
               return false;
            }
            assert (intValue != null);
            for (final XSFacet facet : constraintParams()) {
               // The facet's type choice string is mapped back onto the enum constant so it can be
               // switched on.
               final XSFacetTypeChoice choice = XSFacetTypeChoice.valueOf(facet.getType().getChoice());
               final Integer facetValue = Integer.valueOf(facet.getValue().toString());

               switch(choice) {
                  case MINEXCLUSIVE:
                     // Example for the pool size key with value 100: MINEXCLUSIVE checks 0 < 100,
                     // which is true; MAXINCLUSIVE checks 100 >= 100, which is true; the result is
                     // true. A value of 0 fails at this step.
                     valid = valid && facetValue.intValue() < intValue.intValue();
                     break;
                  case MININCLUSIVE:
                     valid = valid && facetValue.intValue() <= intValue.intValue();
                     break;
                  case MAXINCLUSIVE:
                     valid = valid && facetValue.intValue() >= intValue.intValue();
                     break;
                  default:
                     // A facet type not handled above makes the value invalid, and the && in later
                     // cases keeps it false.
                     valid = false;
                     break;
               }
            }
            break;
         }
         // A string key with ENUMERATION facets accepts one of their values; a string key without
         // any, such as the proxy host keys, accepts every value.
         case "STRING": {
            final String sValue = value.toString();
            // Records whether any ENUMERATION facet exists, so "no listed value matched" can be
            // told apart from "no list at all".
            boolean enumerated = false;
            for (final XSFacet facet : constraintParams()) {
               final XSFacetTypeChoice choice = XSFacetTypeChoice.valueOf(facet.getType().getChoice());
               final String facetValue = facet.getValue().toString();

               switch(choice) {
                  case ENUMERATION:
                     enumerated = true;
                     // OR-ing lets any one matching facet make the value valid; the match uses
                     // exact, case-sensitive equals.
                     valid = valid || facetValue.equals(sValue);
                     break;
                  default:
                     break;
               }
            }
            // Example: with facets "a" and "b", the value "c" leaves valid false and enumerated
            // true, so the result is false. With no facets, enumerated stays false and the value
            // passes.
            valid = valid || !enumerated;
            break;
         }
         default:
            break;
      }
      return valid;
   }
}
