/*
 * One NIC's network string and the list of its IP address records.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import java.util.List;

public class VcVmNicInfo {
   public List<VcVmIpAddressInfo> ipAddressInfo;
   public String network;
}
