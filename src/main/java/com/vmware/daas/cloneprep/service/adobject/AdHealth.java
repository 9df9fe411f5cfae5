/*
 * Directory health status, reusing SystemHealth.HealthStatus, plus a description.
 */
package com.vmware.daas.cloneprep.service.adobject;

import com.vmware.daas.cloneprep.service.vcobject.SystemHealth;

public class AdHealth {
   public String healthDescription;
   public SystemHealth.HealthStatus status;
}
