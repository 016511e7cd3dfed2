package com.vmware.transfer.config.impl;

import com.vmware.transfer.config.ConfigKey;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class TsPropertiesChecker {

   private static final Logger logger = LoggerFactory.getLogger(TsPropertiesChecker.class.getName());
   private static final String FILE_URI_PREFIX = "file://";

   public TsPropertiesChecker(final String filename) {
      PropertiesConfiguration config;
      try {
         config = new PropertiesConfiguration(filename);
         logger.info("Loaded default properties file {}", config.getBasePath());
      } catch (ConfigurationException e) {
         final ClassPathResource res = new ClassPathResource(filename);

         config = new PropertiesConfiguration();

         try (InputStream in = res.getInputStream()) {
            config.load(in);
            logger.info("Loaded backup default properties file {} from {}", filename, res);
         } catch (ConfigurationException | IOException e2) {
            throw new IllegalStateException(String.format("Failure when opening file %s", filename), e2);
         }
      }

      final String configPathUri = config.getBasePath();
      if (configPathUri != null && configPathUri.toLowerCase().startsWith(FILE_URI_PREFIX)) {
         addMissingProperties(config);
      } else {
         logger.info("Not a customer or customer like setup, no need to verify the properties");
      }
   }

   private void addMissingProperties(final PropertiesConfiguration config) {
      PrintWriter out = null;

      final String configPathUri = config.getBasePath();
      final String configPath = configPathUri.substring(FILE_URI_PREFIX.length());

      logger.info("Filesystem path of the properties file {}", configPath);

      logger.info("Checking if config file has all the properties that transfer service needs");

      for (final ConfigKey each : ConfigKey.values()) {
         if (!config.containsKey(each.keyName())) {
            logger.info("Config key {} does not exist", each.keyName());
            if (null == out) {
               try {
                  // The writer is opened lazily and in append mode, so nothing is written when no
                  // key is missing, and existing content is kept.
                  out  = new PrintWriter(new BufferedWriter(new FileWriter(configPath, true)));
               } catch (IOException e) {
                  throw new IllegalStateException(String.format("Failure when opening file %s", configPath), e);
               }
            }
            final String defaultValue = each.defaultStringValue();
            // Keys with no default stay missing and are reported again on every start.
            if (null != defaultValue) {
               logger.info("Adding key {} with default value {}", each.keyName(), defaultValue);
               // A blank line is written before each pair in case the file does not end with a
               // newline.
               out.println();
               out.println(each.keyName() + "=" + defaultValue);
               logger.info("Added key {} with with value {}", each.keyName(), defaultValue);
            } else {
               logger.warn("No default value available for key {}, skipping", each.keyName());
            }
         } else {
            logger.debug("Key/Value: {}/{}", each.keyName(), config.getString(each.keyName()));
         }
      }

      // Closing flushes the buffered writes; an exception thrown inside the loop would leave the
      // writer unclosed.
      if (out != null) {
         out.close();
      }
   }
}
