// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ConnectionServerHealth extends ManagedObject {
   void get(ConnectionServerId id, Future<ConnectionServerHealthInfo> f);

   void list(Future<ConnectionServerHealthInfo[]> f);

   public static class ConnectionData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String numBSGSessions;
      public String numConnections;
      public String numConnectionsHigh;
      public String numPSGSessions;
      public String numRDPGatewayedSessions;
      public String numTunneledSessions;
      public String numViewComposerConnections;
      public String numViewComposerConnectionsHigh;
      public String sessionThreshold;
      public String unrecognizedPcoipRequestsCount;
      public String unrecognizedTunnelRequestsCount;
      public String unrecognizedXMLApiRequestsCount;

      public String getNumBSGSessions() {
         return numBSGSessions;
      }

      public void setNumBSGSessions(String numBSGSessions) {
         this.numBSGSessions = numBSGSessions;
      }

      public String getNumConnections() {
         return numConnections;
      }

      public void setNumConnections(String numConnections) {
         this.numConnections = numConnections;
      }

      public String getNumConnectionsHigh() {
         return numConnectionsHigh;
      }

      public void setNumConnectionsHigh(String numConnectionsHigh) {
         this.numConnectionsHigh = numConnectionsHigh;
      }

      public String getNumPSGSessions() {
         return numPSGSessions;
      }

      public void setNumPSGSessions(String numPSGSessions) {
         this.numPSGSessions = numPSGSessions;
      }

      public String getNumRDPGatewayedSessions() {
         return numRDPGatewayedSessions;
      }

      public void setNumRDPGatewayedSessions(String numRDPGatewayedSessions) {
         this.numRDPGatewayedSessions = numRDPGatewayedSessions;
      }

      public String getNumTunneledSessions() {
         return numTunneledSessions;
      }

      public void setNumTunneledSessions(String numTunneledSessions) {
         this.numTunneledSessions = numTunneledSessions;
      }

      public String getNumViewComposerConnections() {
         return numViewComposerConnections;
      }

      public void setNumViewComposerConnections(String numViewComposerConnections) {
         this.numViewComposerConnections = numViewComposerConnections;
      }

      public String getNumViewComposerConnectionsHigh() {
         return numViewComposerConnectionsHigh;
      }

      public void setNumViewComposerConnectionsHigh(String numViewComposerConnectionsHigh) {
         this.numViewComposerConnectionsHigh = numViewComposerConnectionsHigh;
      }

      public String getSessionThreshold() {
         return sessionThreshold;
      }

      public void setSessionThreshold(String sessionThreshold) {
         this.sessionThreshold = sessionThreshold;
      }

      public String getUnrecognizedPcoipRequestsCount() {
         return unrecognizedPcoipRequestsCount;
      }

      public void setUnrecognizedPcoipRequestsCount(String unrecognizedPcoipRequestsCount) {
         this.unrecognizedPcoipRequestsCount = unrecognizedPcoipRequestsCount;
      }

      public String getUnrecognizedTunnelRequestsCount() {
         return unrecognizedTunnelRequestsCount;
      }

      public void setUnrecognizedTunnelRequestsCount(String unrecognizedTunnelRequestsCount) {
         this.unrecognizedTunnelRequestsCount = unrecognizedTunnelRequestsCount;
      }

      public String getUnrecognizedXMLApiRequestsCount() {
         return unrecognizedXMLApiRequestsCount;
      }

      public void setUnrecognizedXMLApiRequestsCount(String unrecognizedXMLApiRequestsCount) {
         this.unrecognizedXMLApiRequestsCount = unrecognizedXMLApiRequestsCount;
      }
   }

   public static class ConnectionServerHealthInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String build;
      public Boolean bypassAppBlastGateway;
      public Boolean bypassPCoIPGateway;
      public Boolean bypassTunnel;
      public CertificateHealthData certificateHealth;
      public ConnectionData connectionData;
      public String defaultCertificate;
      public String defaultUnauthenticatedAccessUser;
      public CertificateHealthData encryptionCertificateHealth;
      public ConnectionServerId id;
      public String lastUpdatedTimestamp;
      public String name;
      public String refId;
      public LdapReplicationStatusData[] replicationStatus;
      public ResourcesData resourcesData;
      public ConnectionServerServiceStatus[] servicesStatus;
      public ConnectionServerSessionProtocolData[] sessionProtocolData;
      public CertificateHealthData signingCertificateHealth;
      public String status;
      public Boolean unauthenticatedAccess;
      public String version;

      public String getBuild() {
         return build;
      }

      public void setBuild(String build) {
         this.build = build;
      }

      public Boolean getBypassAppBlastGateway() {
         return bypassAppBlastGateway;
      }

      public void setBypassAppBlastGateway(Boolean bypassAppBlastGateway) {
         this.bypassAppBlastGateway = bypassAppBlastGateway;
      }

      public Boolean getBypassPCoIPGateway() {
         return bypassPCoIPGateway;
      }

      public void setBypassPCoIPGateway(Boolean bypassPCoIPGateway) {
         this.bypassPCoIPGateway = bypassPCoIPGateway;
      }

      public Boolean getBypassTunnel() {
         return bypassTunnel;
      }

      public void setBypassTunnel(Boolean bypassTunnel) {
         this.bypassTunnel = bypassTunnel;
      }

      public CertificateHealthData getCertificateHealth() {
         return certificateHealth;
      }

      public void setCertificateHealth(CertificateHealthData certificateHealth) {
         this.certificateHealth = certificateHealth;
      }

      public ConnectionData getConnectionData() {
         return connectionData;
      }

      public void setConnectionData(ConnectionData connectionData) {
         this.connectionData = connectionData;
      }

      public String getDefaultCertificate() {
         return defaultCertificate;
      }

      public void setDefaultCertificate(String defaultCertificate) {
         this.defaultCertificate = defaultCertificate;
      }

      public String getDefaultUnauthenticatedAccessUser() {
         return defaultUnauthenticatedAccessUser;
      }

      public void setDefaultUnauthenticatedAccessUser(String defaultUnauthenticatedAccessUser) {
         this.defaultUnauthenticatedAccessUser = defaultUnauthenticatedAccessUser;
      }

      public CertificateHealthData getEncryptionCertificateHealth() {
         return encryptionCertificateHealth;
      }

      public void setEncryptionCertificateHealth(CertificateHealthData encryptionCertificateHealth) {
         this.encryptionCertificateHealth = encryptionCertificateHealth;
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

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public LdapReplicationStatusData[] getReplicationStatus() {
         return replicationStatus;
      }

      public void setReplicationStatus(LdapReplicationStatusData[] replicationStatus) {
         this.replicationStatus = replicationStatus;
      }

      public ResourcesData getResourcesData() {
         return resourcesData;
      }

      public void setResourcesData(ResourcesData resourcesData) {
         this.resourcesData = resourcesData;
      }

      public ConnectionServerServiceStatus[] getServicesStatus() {
         return servicesStatus;
      }

      public void setServicesStatus(ConnectionServerServiceStatus[] servicesStatus) {
         this.servicesStatus = servicesStatus;
      }

      public ConnectionServerSessionProtocolData[] getSessionProtocolData() {
         return sessionProtocolData;
      }

      public void setSessionProtocolData(ConnectionServerSessionProtocolData[] sessionProtocolData) {
         this.sessionProtocolData = sessionProtocolData;
      }

      public CertificateHealthData getSigningCertificateHealth() {
         return signingCertificateHealth;
      }

      public void setSigningCertificateHealth(CertificateHealthData signingCertificateHealth) {
         this.signingCertificateHealth = signingCertificateHealth;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }

      public Boolean getUnauthenticatedAccess() {
         return unauthenticatedAccess;
      }

      public void setUnauthenticatedAccess(Boolean unauthenticatedAccess) {
         this.unauthenticatedAccess = unauthenticatedAccess;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }

   public static class ConnectionServerServiceStatus extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String serviceName;
      public String status;

      public String getServiceName() {
         return serviceName;
      }

      public void setServiceName(String serviceName) {
         this.serviceName = serviceName;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }
   }

   public static class ConnectionServerSessionProtocolData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer numSessions;
      public String sessionProtocol;

      public Integer getNumSessions() {
         return numSessions;
      }

      public void setNumSessions(Integer numSessions) {
         this.numSessions = numSessions;
      }

      public String getSessionProtocol() {
         return sessionProtocol;
      }

      public void setSessionProtocol(String sessionProtocol) {
         this.sessionProtocol = sessionProtocol;
      }
   }

   public static class LdapReplicationStatusData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String message;
      public String serverName;
      public String status;

      public String getMessage() {
         return message;
      }

      public void setMessage(String message) {
         this.message = message;
      }

      public String getServerName() {
         return serverName;
      }

      public void setServerName(String serverName) {
         this.serverName = serverName;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }
   }

   public static class ResourcesData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String cpuUsagePercentage;
      public String memoryUsagePercentage;

      public String getCpuUsagePercentage() {
         return cpuUsagePercentage;
      }

      public void setCpuUsagePercentage(String cpuUsagePercentage) {
         this.cpuUsagePercentage = cpuUsagePercentage;
      }

      public String getMemoryUsagePercentage() {
         return memoryUsagePercentage;
      }

      public void setMemoryUsagePercentage(String memoryUsagePercentage) {
         this.memoryUsagePercentage = memoryUsagePercentage;
      }
   }
}
