// Stand-in for the health status generator contract: computes the service's overall status.
package com.vmware.vcde.common.services.cm.health;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet;

import java.util.concurrent.Callable;

public interface HealthStatusGenerator extends Callable<HealthStatusServlet.StatusInfo> {
}
