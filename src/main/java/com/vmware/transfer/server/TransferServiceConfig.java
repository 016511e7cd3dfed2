/*
 * Declares the Spring beans that are not found by scanning the project's base package. These are
 * one ConfigurationService registered under two names, the configuration definition, the
 * background executor, lookup, key store, diagnostic and health beans, and a
 * ManagementServerStandIn. The handle factories, the server info bean and the resource model
 * client factory are all built on that server. Spring injects method parameters by type, and each
 * bean is a singleton, so those beans share the same server and configuration instances.
 */
package com.vmware.transfer.server;

import com.vmware.transfer.cm.healthstatus.TsHealthStatusGenerator;
import com.vmware.transfer.config.impl.TsConfigurationDefinitionImpl;
import com.vmware.transfer.config.impl.TsPropertiesChecker;
import com.vmware.transfer.util.TsApiDiagnosticServiceImpl;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vcde.concurrent.BackgroundExecutorService;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vsphere.vcde.vspheremgmt.nfc.NfcHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcCallProxy;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.standin.ManagementServerStandIn;
import com.vmware.vsphere.vcde.vspheremgmt.standin.StandInResourceModelClientFactory;
import com.vmware.vsphere.vcde.vspheremgmt.standin.StandInServersInfo;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * The Spring configuration of the service: the project's annotated beans, the beans that carry no
 * annotation, and the stand-ins of the platform services.
 */
@Configuration
@ComponentScan("com.vmware.transfer")
public class TransferServiceConfig {

   /** System property naming the service's properties file. */
   public static final String CONFIG_FILE_PROPERTY = "ts.config";

   /** The properties file used when no other is named. */
   public static final String DEFAULT_CONFIG_FILE = "transfer-service.properties";

   /**
    * One store under both names the code asks for. The file is completed with the missing keys
    * that have defaults before the store loads it.
    */
   @Bean(name = {"configurationService", "tsScmConfigurationService"})
   public ConfigurationService configurationService() {
      // Running with -Dts.config=/etc/ts.properties selects that file; without the property the
      // default name is used.
      final String file = System.getProperty(CONFIG_FILE_PROPERTY, DEFAULT_CONFIG_FILE);
      // The checker is built only for the work its constructor does and is then dropped; it runs
      // before the store is created.
      new TsPropertiesChecker(file);
      // One instance is registered under both names, so a lookup by either name or by type gets
      // the same store.
      return new ConfigurationService(file);
   }

   @Bean
   public TsConfigurationDefinitionImpl tsConfigurationDefinition() {
      return new TsConfigurationDefinitionImpl();
   }

   @Bean
   public BackgroundExecutorService backgroundExecutorService() {
      return new BackgroundExecutorService();
   }

   @Bean
   public LookupManager lookupManager(final ConfigurationService configurationService) {
      // Receives the single ConfigurationService by type; its two names do not make the injection
      // ambiguous.
      return new LookupManager(configurationService);
   }

   @Bean
   public VSphereKeyStore vSphereKeyStore() {
      return new VSphereKeyStore();
   }

   @Bean
   public TsApiDiagnosticServiceImpl tsDiagnosticService() {
      return new TsApiDiagnosticServiceImpl();
   }

   @Bean
   public TsHealthStatusGenerator tsHealthStatusGenerator() {
      return new TsHealthStatusGenerator();
   }

   /** The management server and its hosts, started and stopped with the context. */
   @Bean
   public ManagementServerStandIn managementServerStandIn(final ConfigurationService configurationService) {
      // Built from the same configuration store as the lookup manager.
      return new ManagementServerStandIn(configurationService);
   }

   @Bean
   public VcVimHandleFactory vcVimHandleFactory(final ManagementServerStandIn server) {
      // The server comes from managementServerStandIn, and that same instance goes to every bean
      // below that takes one.
      return new VcVimHandleFactory(server);
   }

   @Bean
   public NfcHandleFactory nfcHandleFactory(final ManagementServerStandIn server) {
      return new NfcHandleFactory(server);
   }

   @Bean
   public VcCallProxy vcCallProxy() {
      // Built with no arguments, unlike the factories around it.
      return new VcCallProxy();
   }

   /** Under cls-cloud the project's own ClaasVcenterServersInfoImpl takes this name. */
   @Bean
   @Profile("!cls-cloud")
   public StandInServersInfo vcenterServersInfo(final ManagementServerStandIn server) {
      // Registered only when the cls-cloud profile is not active; while it is active, this bean is
      // absent from the context.
      return new StandInServersInfo(server);
   }

   @Bean
   public StandInResourceModelClientFactory resourceModelClientPooledAutoCloseFactory(
         final ManagementServerStandIn server) {
      // The bean's name comes from the method name, resourceModelClientPooledAutoCloseFactory, not
      // from the type it returns.
      return new StandInResourceModelClientFactory(server);
   }
}
