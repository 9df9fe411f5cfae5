// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOConnectorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOEnrollmentServerId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface CertificateSSOEnrollmentServer extends ManagedObject {
   void get(CertificateSSOEnrollmentServerId serverId, Future<CertificateSSOEnrollmentServerInfo> f);

   void list(Future<CertificateSSOEnrollmentServerInfo[]> f);

   public static class CertificateSSOEnrollmentServerData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CertificateSSOConnectorId[] connectors;
      public DomainData[] domains;
      public String name;
      public String networkAddress;
      public String status;
      public String version;

      public CertificateSSOConnectorId[] getConnectors() {
         return connectors;
      }

      public void setConnectors(CertificateSSOConnectorId[] connectors) {
         this.connectors = connectors;
      }

      public DomainData[] getDomains() {
         return domains;
      }

      public void setDomains(DomainData[] domains) {
         this.domains = domains;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getNetworkAddress() {
         return networkAddress;
      }

      public void setNetworkAddress(String networkAddress) {
         this.networkAddress = networkAddress;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }

   public static class CertificateSSOEnrollmentServerInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CertificateSSOEnrollmentServerData data;
      public CertificateSSOEnrollmentServerId id;
      public String refId;

      public CertificateSSOEnrollmentServerData getData() {
         return data;
      }

      public void setData(CertificateSSOEnrollmentServerData data) {
         this.data = data;
      }

      public CertificateSSOEnrollmentServerId getId() {
         return id;
      }

      public void setId(CertificateSSOEnrollmentServerId id) {
         this.id = id;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class CertificateServerData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String certificateStatus;
      public String connectionStatus;
      public String connectionStatusReason;
      public String name;
      public String networkAddress;
      public String[] templateNames;

      public String getCertificateStatus() {
         return certificateStatus;
      }

      public void setCertificateStatus(String certificateStatus) {
         this.certificateStatus = certificateStatus;
      }

      public String getConnectionStatus() {
         return connectionStatus;
      }

      public void setConnectionStatus(String connectionStatus) {
         this.connectionStatus = connectionStatus;
      }

      public String getConnectionStatusReason() {
         return connectionStatusReason;
      }

      public void setConnectionStatusReason(String connectionStatusReason) {
         this.connectionStatusReason = connectionStatusReason;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getNetworkAddress() {
         return networkAddress;
      }

      public void setNetworkAddress(String networkAddress) {
         this.networkAddress = networkAddress;
      }

      public String[] getTemplateNames() {
         return templateNames;
      }

      public void setTemplateNames(String[] templateNames) {
         this.templateNames = templateNames;
      }
   }

   public static class DomainData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CertificateServerData[] certificateServers;
      public String dnsName;
      public EntityId domain;
      public String domainStatus;
      public String domainStatusReason;
      public String enrollmentCertificateStatus;
      public String forestDnsName;
      public String replicationStatus;
      public String replicationStatusReason;
      public TemplateData[] templates;

      public CertificateServerData[] getCertificateServers() {
         return certificateServers;
      }

      public void setCertificateServers(CertificateServerData[] certificateServers) {
         this.certificateServers = certificateServers;
      }

      public String getDnsName() {
         return dnsName;
      }

      public void setDnsName(String dnsName) {
         this.dnsName = dnsName;
      }

      public EntityId getDomain() {
         return domain;
      }

      public void setDomain(EntityId domain) {
         this.domain = domain;
      }

      public String getDomainStatus() {
         return domainStatus;
      }

      public void setDomainStatus(String domainStatus) {
         this.domainStatus = domainStatus;
      }

      public String getDomainStatusReason() {
         return domainStatusReason;
      }

      public void setDomainStatusReason(String domainStatusReason) {
         this.domainStatusReason = domainStatusReason;
      }

      public String getEnrollmentCertificateStatus() {
         return enrollmentCertificateStatus;
      }

      public void setEnrollmentCertificateStatus(String enrollmentCertificateStatus) {
         this.enrollmentCertificateStatus = enrollmentCertificateStatus;
      }

      public String getForestDnsName() {
         return forestDnsName;
      }

      public void setForestDnsName(String forestDnsName) {
         this.forestDnsName = forestDnsName;
      }

      public String getReplicationStatus() {
         return replicationStatus;
      }

      public void setReplicationStatus(String replicationStatus) {
         this.replicationStatus = replicationStatus;
      }

      public String getReplicationStatusReason() {
         return replicationStatusReason;
      }

      public void setReplicationStatusReason(String replicationStatusReason) {
         this.replicationStatusReason = replicationStatusReason;
      }

      public TemplateData[] getTemplates() {
         return templates;
      }

      public void setTemplates(TemplateData[] templates) {
         this.templates = templates;
      }
   }

   public static class TemplateData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String hashAlgorithm;
      public Integer minimumKeyLength;
      public String name;
      public String status;
      public String statusReason;
      public Long validitySeconds;

      public String getHashAlgorithm() {
         return hashAlgorithm;
      }

      public void setHashAlgorithm(String hashAlgorithm) {
         this.hashAlgorithm = hashAlgorithm;
      }

      public Integer getMinimumKeyLength() {
         return minimumKeyLength;
      }

      public void setMinimumKeyLength(Integer minimumKeyLength) {
         this.minimumKeyLength = minimumKeyLength;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }

      public String getStatusReason() {
         return statusReason;
      }

      public void setStatusReason(String statusReason) {
         this.statusReason = statusReason;
      }

      public Long getValiditySeconds() {
         return validitySeconds;
      }

      public void setValiditySeconds(Long validitySeconds) {
         this.validitySeconds = validitySeconds;
      }
   }
}
