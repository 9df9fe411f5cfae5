/*
 * Health record with a SystemHealth status, a description and a version string.
 */
package com.vmware.daas.cloneprep.service.vcobject;

public class VcHealth {
   public String healthDescription;
   public SystemHealth.HealthStatus status;
   public String version;
}
