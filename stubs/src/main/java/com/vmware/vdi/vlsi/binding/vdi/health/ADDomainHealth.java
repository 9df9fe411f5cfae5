// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ADDomainHealth extends ManagedObject {
   public static class ADDomainHealthInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ConnectionServerConnectionData[] connectionServerState;
      public String dnsName;
      public String domainType;
      public String netBiosName;
      public String nt4Domain;
      public ServiceAccount[] serviceAccounts;

      public ConnectionServerConnectionData[] getConnectionServerState() {
         return connectionServerState;
      }

      public void setConnectionServerState(ConnectionServerConnectionData[] connectionServerState) {
         this.connectionServerState = connectionServerState;
      }

      public String getDnsName() {
         return dnsName;
      }

      public void setDnsName(String dnsName) {
         this.dnsName = dnsName;
      }

      public String getDomainType() {
         return domainType;
      }

      public void setDomainType(String domainType) {
         this.domainType = domainType;
      }

      public String getNetBiosName() {
         return netBiosName;
      }

      public void setNetBiosName(String netBiosName) {
         this.netBiosName = netBiosName;
      }

      public String getNt4Domain() {
         return nt4Domain;
      }

      public void setNt4Domain(String nt4Domain) {
         this.nt4Domain = nt4Domain;
      }

      public ServiceAccount[] getServiceAccounts() {
         return serviceAccounts;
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
      public String lastUpdatedTimestamp;
      public String refId;
      public String status;
      public String trustRelationship;

      public String getConnectionServerName() {
         return connectionServerName;
      }

      public void setConnectionServerName(String connectionServerName) {
         this.connectionServerName = connectionServerName;
      }

      public String getContactable() {
         return contactable;
      }

      public void setContactable(String contactable) {
         this.contactable = contactable;
      }

      public ConnectionServerId getId() {
         return id;
      }

      public void setId(ConnectionServerId id) {
         this.id = id;
      }

      public String getLastUpdatedTimestamp() {
         return lastUpdatedTimestamp;
      }

      public void setLastUpdatedTimestamp(String lastUpdatedTimestamp) {
         this.lastUpdatedTimestamp = lastUpdatedTimestamp;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }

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

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public UserOrGroupId getOwnerId() {
         return ownerId;
      }

      public void setOwnerId(UserOrGroupId ownerId) {
         this.ownerId = ownerId;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }
   }
}
