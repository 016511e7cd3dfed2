package com.vmware.transfer.config;

import java.util.Map;

/**
 * This provides mechanisms to  access and set the configuration properties used by the VCDE TS
 *
 */
public interface TsConfiguration {

   /**
    * This method returns the value of the given configuration
    * key as a String
    *
    * @param key the configuration key
    * @return the value of the given configuration key as a String
    */
   public String get(ConfigKey key);

   /**
    * This method returns the value of the given configuration
    * key as an int
    *
    * @param key the configuration key
    * @return the value of the given configuration key as an int
    */
   public int getInt(ConfigKey key);

   /**
    * This method returns the value of the given configuration
    * key as a long
    *
    * @param key the configuration key
    * @return the value of the given configuration key as a long
    */
   public long getLong(ConfigKey key);

   /**
    * This method returns the value of the given configuration
    * key as a boolean
    *
    * @param key the configuration key
    * @return the value of the given configuration key as a boolean
    */
   public boolean getBoolean(ConfigKey key);

   /**
    * Sets the value of the given configuration key.
    *
    * @param key the configuration key
    * @param value the new value to set
    */
   public void set(ConfigKey key, String value);

   /**
    * Returns the available configuration entries for this service.
    *
    * @return the available configuration entries
    */
   public Map<String, String> list();
}
