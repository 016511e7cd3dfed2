// Stand-in for the configuration store: settings of one properties file read through
// commons-configuration. Values set are first offered to the registered configuration
// definitions, then written back to the file; edits made to the file are picked up.
package com.vmware.vcde.configuration;

import com.vmware.vim.binding.sca.configuration.metadata.PropertyDescriptor;
import com.vmware.vsphere.vcde.scm.ConfigurationException;
import com.vmware.vsphere.vcde.scm.RemoteConfigurationReadyEvent;
import com.vmware.vsphere.vcde.scm.ScmConfigDefinition;

import java.io.File;
import java.net.URL;
import java.util.NoSuchElementException;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.ClassUtils;

public class ConfigurationService implements ApplicationContextAware, ApplicationListener<ContextRefreshedEvent> {

   private static final Logger logger = LoggerFactory.getLogger(ConfigurationService.class);

   private final PropertiesConfiguration config = new PropertiesConfiguration();
   private final boolean fromFile;
   private ApplicationContext applicationContext;

   /**
    * @param propertiesFile a file path, or a class path resource when no such file exists
    */
   public ConfigurationService(final String propertiesFile) {
      // Values are kept whole: a comma does not split them into lists.
      config.setDelimiterParsingDisabled(true);
      final File file = new File(propertiesFile);
      fromFile = file.isFile();
      try {
         if (fromFile) {
            config.setFile(file);
            config.load();
            config.setReloadingStrategy(new FileChangedReloadingStrategy());
         } else {
            final URL url = ClassUtils.getDefaultClassLoader().getResource(propertiesFile);
            if (url == null) {
               throw new IllegalStateException("No properties file or resource " + propertiesFile);
            }
            config.load(url);
         }
      } catch (org.apache.commons.configuration.ConfigurationException e) {
         throw new IllegalStateException("Cannot read the properties " + propertiesFile, e);
      }
      logger.info("Configuration loaded from {}", fromFile ? file.getAbsolutePath() : propertiesFile);
   }

   @Override
   public void setApplicationContext(final ApplicationContext applicationContext) {
      this.applicationContext = applicationContext;
   }

   @Override
   public void onApplicationEvent(final ContextRefreshedEvent event) {
      event.getApplicationContext().publishEvent(new RemoteConfigurationReadyEvent(this));
   }

   /**
    * @return the value, or null when the key is absent
    */
   public String getString(final String key) {
      return config.getString(key);
   }

   public String getString(final String key, final String defaultValue) {
      final String value = getString(key);
      return value == null ? defaultValue : value;
   }

   /**
    * @throws NoSuchElementException when the key is absent
    * @throws NumberFormatException when the value is not a number
    */
   public int getInt(final String key) {
      return Integer.parseInt(required(key));
   }

   public int getInt(final String key, final int defaultValue) {
      final String value = getString(key);
      return value == null ? defaultValue : Integer.parseInt(value.trim());
   }

   public long getLong(final String key) {
      return Long.parseLong(required(key));
   }

   public long getLong(final String key, final long defaultValue) {
      final String value = getString(key);
      return value == null ? defaultValue : Long.parseLong(value.trim());
   }

   public boolean getBoolean(final String key) {
      return toBoolean(key, required(key));
   }

   public boolean getBoolean(final String key, final boolean defaultValue) {
      final String value = getString(key);
      return value == null ? defaultValue : toBoolean(key, value.trim());
   }

   public Object getProperty(final String key) {
      return config.getProperty(key);
   }

   /**
    * Offers the value to every registered definition that declares the key, then stores it and
    * saves the file.
    *
    * @throws ConfigurationException when a definition refuses the value or the file cannot be saved
    */
   public synchronized void setProperty(final String key, final Object value) {
      if (applicationContext != null) {
         for (ScmConfigDefinition definition : applicationContext.getBeansOfType(ScmConfigDefinition.class).values()) {
            if (declares(definition, key) && !definition.validate(key, value)) {
               throw new ConfigurationException("The value " + value + " is not valid for " + key);
            }
         }
      }
      config.setProperty(key, value);
      if (fromFile) {
         try {
            config.save();
         } catch (org.apache.commons.configuration.ConfigurationException e) {
            throw new ConfigurationException("Cannot save " + key + ": " + e.getMessage());
         }
      }
   }

   private static boolean declares(final ScmConfigDefinition definition, final String key) {
      for (PropertyDescriptor property : definition.getDefintion().getType().getProperties()) {
         if (key.equals(property.getName())) {
            return true;
         }
      }
      return false;
   }

   private String required(final String key) {
      final String value = getString(key);
      if (value == null) {
         throw new NoSuchElementException("No configuration value for " + key);
      }
      return value.trim();
   }

   private static boolean toBoolean(final String key, final String value) {
      final Boolean result = BooleanUtils.toBooleanObject(value);
      if (result == null) {
         throw new IllegalArgumentException("Not a boolean for " + key + ": " + value);
      }
      return result;
   }
}
