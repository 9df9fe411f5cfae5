// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.health.ADDomainHealth;
import com.vmware.vdi.vlsi.cname.CName;

public class ADDomainHealthCName {
   public static class ADDomainHealthInfoCName extends CName<ADDomainHealth.ADDomainHealthInfo> {
      public final CName<String> dnsName;
      public final CName<String> netBiosName;
      public final CName<String> nt4Domain;

      public ADDomainHealthInfoCName() {
         this("");
      }

      public ADDomainHealthInfoCName(String prefix) {
         super(prefix);
         this.dnsName = new CName<>(child("dnsName"));
         this.netBiosName = new CName<>(child("netBiosName"));
         this.nt4Domain = new CName<>(child("nt4Domain"));
      }
   }

   public static class ConnectionServerConnectionDataCName extends CName<ADDomainHealth.ConnectionServerConnectionData> {
      public final CName<String> contactable;
      public final CName<String> lastUpdatedTimestamp;
      public final CName<String> refId;
      public final CName<String> status;
      public final CName<String> trustRelationship;

      public ConnectionServerConnectionDataCName() {
         this("");
      }

      public ConnectionServerConnectionDataCName(String prefix) {
         super(prefix);
         this.contactable = new CName<>(child("contactable"));
         this.lastUpdatedTimestamp = new CName<>(child("lastUpdatedTimestamp"));
         this.refId = new CName<>(child("refId"));
         this.status = new CName<>(child("status"));
         this.trustRelationship = new CName<>(child("trustRelationship"));
      }
   }
}
