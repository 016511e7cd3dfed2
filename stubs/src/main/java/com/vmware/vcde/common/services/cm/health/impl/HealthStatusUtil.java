// Stand-in for the health status helpers.
package com.vmware.vcde.common.services.cm.health.impl;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.Status;
import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.StatusInfo;

import java.util.ArrayList;
import java.util.List;

public final class HealthStatusUtil {

   private HealthStatusUtil() {
   }

   /**
    * @return the worst of the statuses with all their messages; GREEN for none
    */
   public static StatusInfo mergeStatus(final List<StatusInfo> statuses) {
      Status worst = Status.GREEN;
      final List<String> messages = new ArrayList<>();
      for (StatusInfo status : statuses) {
         if (status.getStatus().compareTo(worst) > 0) {
            worst = status.getStatus();
         }
         messages.addAll(status.getMessages());
      }
      return new StatusInfo(worst, messages);
   }
}
