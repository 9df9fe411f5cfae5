/*
 * One IP address of a VcVmNicInfo, together with its origin string.
 */
package com.vmware.daas.cloneprep.service.vcobject;

public class VcVmIpAddressInfo {
   public String ipAddress;
   public String origin;
}
