/*
 * Tests NfcHostSelector over six hosts defined in a temporary settings file. Hosts .1 to .3 are
 * unusable: disconnected, powered off and in maintenance mode. Hosts .4, .5 and .6 are usable and
 * run 5.5.0, 7.0.3 and 5.0.0. setUp builds the server, caps the shared tracker at 8 NFC transfers
 * and computes one HostConnectivity with ds1 as both source and target. Each test asks the tracker
 * for fresh selectors, in streaming or copy mode, and maps each chosen host reference back to its
 * address. withoutBadHosts gives the reduced connectivity that a failed ticket would leave.
 */
package com.vmware.transfer.impl.vc.hostselection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.transfer.impl.NfcTransfersTracker;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.standin.ManagementServerStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Host selection over the hosts of the management-server stand-in: host .1 is disconnected, .2
 * powered off, .3 in maintenance mode; .4 runs version 5.5, .5 version 7.0 and .6 version 5.0.
 */
class HostSelectionTest {

   private static ManagementServerStandIn server;
   private static HostConnectivity connectivity;
   /**
    * Every selector comes from this one tracker through newHostSelector.
    */
   private static final NfcTransfersTracker tracker = new NfcTransfersTracker();

   @BeforeAll
   static void setUp() throws Exception {
      final Path dir = Files.createTempDirectory("hosts");
      final Path settings = Files.write(dir.resolve("settings.properties"), List.of(
            "mgmtsim.datastores=ds1:" + dir.resolve("ds1"),
            "mgmtsim.hosts=127.0.0.1,127.0.0.2,127.0.0.3,127.0.0.4,127.0.0.5,127.0.0.6",
            "mgmtsim.host.127.0.0.1.connectionState=disconnected",
            "mgmtsim.host.127.0.0.2.powerState=poweredOff",
            "mgmtsim.host.127.0.0.3.maintenanceMode=true",
            "mgmtsim.host.127.0.0.4.version=5.5.0",
            "mgmtsim.host.127.0.0.5.version=7.0.3",
            "mgmtsim.host.127.0.0.6.version=5.0.0"));
      server = new ManagementServerStandIn(new ConfigurationService(settings.toString()));
      // The cap is set before any selector is created from the tracker.
      tracker.setMaxConcurrentNfcTransfers(8);
      final ManagedObjectReference ds = server.getDatastore("ds1")._getRef();
      // A streaming selector computes the connectivity once, and every test selects from it or
      // from copies reduced by withoutBadHosts.
      connectivity = selector(true).getHostConnectivity(ds, ds);
   }

   @Test
   void onlyConnectedPoweredOnHostsOutOfMaintenanceAreSelected() {
      final Set<String> picked = new HashSet<>();
      // Thirty draws collect every host that gets picked. The set must be a subset of .4, .5 and
      // .6, so a single pick of .1 to .3 fails the test.
      for (int i = 0; i < 30; i++) {
         picked.add(address(selector(true).selectHosts(connectivity).getSourceHost()));
      }
      assertTrue(Set.of("127.0.0.4", "127.0.0.5", "127.0.0.6").containsAll(picked), picked.toString());
   }

   @Test
   void copyTakesAHostOfVersionSixOrLaterThenOneOfFiveOneOrLater() {
      // In copy mode (streaming false), .5 at 7.0.3 is the only usable host at version six or
      // later, so it must win every time.
      for (int i = 0; i < 10; i++) {
         assertEquals("127.0.0.5", address(selector(false).selectHosts(connectivity).getSourceHost()));
      }
      // as after a failed ticket: the host is dropped
      final HostConnectivity without5 = connectivity.withoutBadHosts(List.of(versioned("127.0.0.5")));
      // With .5 dropped, .4 (5.5.0) is the only host at 5.1 or later, because .6 runs 5.0.0.
      assertEquals("127.0.0.4", address(selector(false).selectHosts(without5).getSourceHost()));
      final HostConnectivity without4and5 = without5.withoutBadHosts(List.of(versioned("127.0.0.4")));
      // With only .6 at 5.0.0 left, copy mode returns the shared HostSelection.EMPTY, checked by
      // identity, while streaming mode still takes .6.
      assertSame(HostSelection.EMPTY, selector(false).selectHosts(without4and5));
      assertEquals("127.0.0.6", address(selector(true).selectHosts(without4and5).getSourceHost()));
   }

   /**
    * A new VcVimHandle over the server is made for each call and passed as both handle arguments.
    */
   private static NfcHostSelector selector(final boolean streaming) {
      final VcVimHandle handle = new VcVimHandle(server);
      return tracker.newHostSelector(handle, handle, streaming);
   }

   private static VersionedHost versioned(final String address) {
      // The version "7.0" is given for every host, including .4 at 5.5.0, yet the tests still
      // expect that host to be dropped.
      return new VersionedHost(server.getHost(address).getRef(), "7.0");
   }

   private static String address(final VersionedHost host) {
      return server.getHost(host.getHostRef()).getAddress();
   }
}
