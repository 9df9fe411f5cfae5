// Stand-in for the product's common objects (no registry serves it): written from its callers.
package com.vmware.vdi.commonobjects;

/** The addresses a machine's agent reported. */
public class AgentAddress {
   private final String dnsName;
   private final String ipv4Address;
   private final String ipv6Address;

   public AgentAddress(String dnsName, String ipv4Address, String ipv6Address) {
      this.dnsName = dnsName;
      this.ipv4Address = ipv4Address;
      this.ipv6Address = ipv6Address;
   }

   public String getDnsName() {
      return dnsName;
   }

   public String getIpv4Address() {
      return ipv4Address;
   }

   public String getIpv6Address() {
      return ipv6Address;
   }
}
