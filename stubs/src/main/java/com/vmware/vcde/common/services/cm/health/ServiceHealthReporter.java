// Stand-in for the health reporter contract: the status of one part of the service.
package com.vmware.vcde.common.services.cm.health;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet;

import java.util.concurrent.Callable;

public interface ServiceHealthReporter extends Callable<HealthStatusServlet.StatusInfo> {
}
