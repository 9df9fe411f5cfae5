// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Declares a managed-object interface whose one call, list, passes an array of domain health
 * records to its Future. The nested public-field classes tie each domain to per-connection-server
 * states and to its service accounts.
 */
public interface ADDomainHealth extends ManagedObject {
   void list(Future<ADDomainHealthInfo[]> f);

   public static class ADDomainHealthInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ConnectionServerConnectionData[] connectionServerState;
      public String dnsName;
      public String domainType;
      public String netBiosName;
      public Boolean nt4Domain;
      public ServiceAccount[] serviceAccounts;

      public String getDnsName() {
         return dnsName;
      }

      public void setDomainType(String domainType) {
         this.domainType = domainType;
      }

      public void setServiceAccounts(ServiceAccount[] serviceAccounts) {
         this.serviceAccounts = serviceAccounts;
      }
   }

   public static class ConnectionServerConnectionData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String connectionServerName;
      public String contactable;
      public ConnectionServerId id;
      public Long lastUpdatedTimestamp;
      public String refId;
      public String status;
      public String trustRelationship;

      public String getTrustRelationship() {
         return trustRelationship;
      }

      public void setTrustRelationship(String trustRelationship) {
         this.trustRelationship = trustRelationship;
      }
   }

   public static class ServiceAccount extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String name;
      public UserOrGroupId ownerId;
      public String status;

      public ServiceAccount() {
      }

      public ServiceAccount(UserOrGroupId ownerId, String name, String status) {
         this.ownerId = ownerId;
         this.name = name;
         this.status = status;
      }

      public void setOwnerId(UserOrGroupId ownerId) {
         this.ownerId = ownerId;
      }
   }
}
