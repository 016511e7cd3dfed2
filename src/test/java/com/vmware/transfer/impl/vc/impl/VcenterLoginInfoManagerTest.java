/*
 * Tests ClaasVcenterServersInfoImpl under the cls-cloud Spring profile. Each test replaces the
 * server list through the remote vcenterLoginInfoManager.setLoginInfos call and reads it back
 * through the bean. The reads cover the current server, case-insensitive lookups, rotation, and a
 * consistent list while another thread rotates.
 */
package com.vmware.transfer.impl.vc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.transfer.ServiceFixture;
import com.vmware.transfer.impl.vc.TsVcConnectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The management-server login infos under profile cls-cloud.
 */
class VcenterLoginInfoManagerTest {

   static {
      // A static block runs before the static field below is initialized, so the profile is in
      // place before the fixture is built and started.
      System.setProperty("spring.profiles.active", "cls-cloud");
   }

   @RegisterExtension
   static final ServiceFixture service = new ServiceFixture(Map.of());
   private static ClaasVcenterServersInfoImpl servers;

   @BeforeAll
   static void start() throws Exception {
      servers = service.context.getBean(ClaasVcenterServersInfoImpl.class);
   }

   @Test
   void firstServerLowerCasedIsCurrent() throws Exception {
      // GUIDs are lower-cased, so "VC-A" becomes current as "vc-a" and hasVcenter matches "VC-B"
      // to "vc-b".
      setLoginInfos("VC-A", "vc-b");
      assertEquals("vc-a", service.context.getBean(TsVcConnectionManager.class).getCurrentVCenterServerGuid());
      assertEquals(Set.of("vc-a", "vc-b"), servers.list());
      assertTrue(servers.hasVcenter("VC-B"));
      assertFalse(servers.hasVcenter("vc-c"));

      // An empty list leaves no current server, so getCurrentVcenter throws IllegalStateException.
      setLoginInfos();
      assertThrows(IllegalStateException.class, servers::getCurrentVcenter);
   }

   @Test
   void nextRotatesOnlyFromTheCurrentServer() throws Exception {
      setLoginInfos("a", "b", "c");
      // "b" is not the current "a", so the current comes back unchanged. "A" matches the current
      // regardless of case and moves on to "c", and null moves on again to "b".
      assertEquals("a", servers.getNextVcenter("b"));
      assertEquals("c", servers.getNextVcenter("A"));
      assertEquals("b", servers.getNextVcenter(null));
   }

   @Test
   void readersNeverSeeAHalfRotatedList() throws Exception {
      setLoginInfos("a", "b", "c");
      // 200,000 rotations run on another thread while this thread keeps reading; every read must
      // still see all three GUIDs.
      final Thread rotator = new Thread(() -> {
         for (int i = 0; i < 200000; i++) {
            servers.getNextVcenter(null);
         }
      });
      rotator.start();
      try {
         while (rotator.isAlive()) {
            assertEquals(Set.of("a", "b", "c"), servers.list());
            assertTrue(servers.hasVcenter("a"));
         }
      } finally {
         // The join waits for the rotator to finish, so it cannot change the list under the next
         // test.
         rotator.join();
      }
   }

   private static void setLoginInfos(final String... guids) throws Exception {
      final List<Map<String, String>> infos = new ArrayList<>();
      for (String guid : guids) {
         infos.add(Map.of("serverGuid", guid, "serverUrl", "https://" + guid + "/sdk"));
      }
      assertEquals(200, service.call("vcenterLoginInfoManager", "setLoginInfos", infos).status);
   }
}
