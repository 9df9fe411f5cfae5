// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.commonobjects;

public class AgentAddress {

   public String getIpv4Address() { return null; }
   public String getIpv6Address() { return null; }
   public String getDnsName() { return null; }
}
