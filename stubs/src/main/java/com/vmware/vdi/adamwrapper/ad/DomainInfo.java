// Stand-in for the domain directory service (sign-in and user lookup host, not rebuilt): written from its callers.
package com.vmware.vdi.adamwrapper.ad;

/**
 * A domain known to the server: DNS and NetBIOS names, SID and how it is trusted.
 */
public class DomainInfo {
   public enum DomainType {
      Primary, Trusted, NoTrust
   }

   public enum DomainState {
      OK, ERROR
   }

   public enum DomainTrust {
      TWOWAYFOREST("TwoWayForest"), ONEWAY("OneWay"), NONE("None");

      private final String trustType;

      DomainTrust(String trustType) {
         this.trustType = trustType;
      }

      public String getTrustType() {
         return trustType;
      }
   }

   private final String dnsName;
   private final String netBiosName;
   private final String domainSID;
   private final DomainType domainType;

   public DomainInfo(String dnsName, String netBiosName, String domainSID, DomainType domainType) {
      this.dnsName = dnsName;
      this.netBiosName = netBiosName;
      this.domainSID = domainSID;
      this.domainType = domainType;
   }

   /** A stable UUID for a SID. */
   public static String getUUIDFromSID(String sid) {
      return sid == null ? null : java.util.UUID.nameUUIDFromBytes(sid.getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
   }

   public String getDnsName() {
      return dnsName;
   }

   public String getNetBiosName() {
      return netBiosName;
   }

   public String getDomainSID() {
      return domainSID;
   }

   public DomainType getDomainType() {
      return domainType;
   }
}
