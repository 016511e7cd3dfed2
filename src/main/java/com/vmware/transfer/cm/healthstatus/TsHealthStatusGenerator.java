package com.vmware.transfer.cm.healthstatus;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet;
import com.vmware.vcde.common.services.cm.health.HealthStatusGenerator;
import com.vmware.vcde.common.services.cm.health.ServiceHealthReporter;
import com.vmware.vcde.common.services.cm.health.impl.HealthStatusUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * This class is responsible for creating the cumulative health status report for
 * the transfer service.
 *
 */
public class TsHealthStatusGenerator implements HealthStatusGenerator {
   /**
    * Static, so every generator instance shares one reporter list; the same reporter may be added
    * more than once and is then reported twice.
    */
   private static final List<ServiceHealthReporter> healthReporters = Collections.synchronizedList(new LinkedList<ServiceHealthReporter>());

   /**
    * Adds the given {@link ServiceHealthReporter} reporter to the list of health
    * reporters.
    *
    * @param svcHealthReporters
    */
   public void registerHealthReporters(ServiceHealthReporter... svcHealthReporters) {
      for (ServiceHealthReporter healthReporter : svcHealthReporters) {
         healthReporters.add(healthReporter);
      }
   }

   /**
    * Removes the given {@link ServiceHealthReporter} reporter from the list of
    * health reporters.
    *
    * @param healthReporter
    */
   public void unregisterHealthReporter(ServiceHealthReporter healthReporter) {
      healthReporters.remove(healthReporter);
   }

   @Override
   public  HealthStatusServlet.StatusInfo call() throws Exception {
      // The capacity is only a hint; the loop runs over a copy taken under the list's lock, so a
      // concurrent register or unregister cannot make it throw.
      List<HealthStatusServlet.StatusInfo> statusInfos = new ArrayList<HealthStatusServlet.StatusInfo>(healthReporters.size());
      for (ServiceHealthReporter healthReporter : healthReporters.toArray(new ServiceHealthReporter[0])) {
         // A reporter that throws ends the whole call with that exception, and no merged status is
         // returned.
         statusInfos.add(healthReporter.call());
      }

      return HealthStatusUtil.mergeStatus(statusInfos);
   }

}
