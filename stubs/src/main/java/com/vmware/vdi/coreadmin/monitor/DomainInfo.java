// Stand-in for the product's health monitor (no registry serves it): the monitored servers are hosts; written from its callers.
package com.vmware.vdi.coreadmin.monitor;

/** A domain known to the pod and its state. */
public class DomainInfo {

   public enum DomainState {
      ERROR, OK, UNKNOWN, WARN;
   }

   public enum DomainTrust {
      NOTRUST("None"), TWOWAYFOREST("Two-way forest");

      private final String trustType;

      DomainTrust(String trustType) {
         this.trustType = trustType;
      }

      public String getTrustType() {
         return trustType;
      }
   }

   private final String dnsName;

   public DomainInfo(String dnsName) {
      this.dnsName = dnsName;
   }

   public String getDnsName() {
      return dnsName;
   }
}
