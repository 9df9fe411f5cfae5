/*
 * A two-valued health status, shared with AdHealth.
 */
package com.vmware.daas.cloneprep.service.vcobject;

public class SystemHealth {
   public static enum HealthStatus {
      HEALTHY,
      UNHEALTHY
   }
}
