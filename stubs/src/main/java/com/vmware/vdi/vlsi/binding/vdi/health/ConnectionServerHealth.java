// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Declares get, by ConnectionServerId, and list, each passing ConnectionServerHealthInfo to its
 * Future. That record gathers build and version, gateway bypass flags, three CertificateHealthData
 * records and connection counters. It also holds CPU and memory percentages, replication entries,
 * service entries and per-protocol session entries.
 */
public interface ConnectionServerHealth extends ManagedObject {
   void get(ConnectionServerId id, Future<ConnectionServerHealthInfo> f);

   void list(Future<ConnectionServerHealthInfo[]> f);

   public static class ConnectionData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer numBSGSessions;
      public Integer numConnections;
      public Integer numConnectionsHigh;
      public Integer numPSGSessions;
      public Integer numRDPGatewayedSessions;
      public Integer numTunneledSessions;
      public Integer numViewComposerConnections;
      public Integer numViewComposerConnectionsHigh;
      public Integer sessionThreshold;
      public Integer unrecognizedPcoipRequestsCount;
      public Integer unrecognizedTunnelRequestsCount;
      public Integer unrecognizedXMLApiRequestsCount;
   }

   public static class ConnectionServerHealthInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String build;
      public Boolean bypassAppBlastGateway;
      public Boolean bypassPCoIPGateway;
      public Boolean bypassTunnel;
      public CertificateHealthData certificateHealth;
      public ConnectionData connectionData;
      public Boolean defaultCertificate;
      public String defaultUnauthenticatedAccessUser;
      public CertificateHealthData encryptionCertificateHealth;
      public ConnectionServerId id;
      public Long lastUpdatedTimestamp;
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

      public void setStatus(String status) {
         this.status = status;
      }
   }

   public static class ConnectionServerServiceStatus extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String serviceName;
      public String status;
   }

   public static class ConnectionServerSessionProtocolData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer numSessions;
      public String sessionProtocol;

      public void setNumSessions(Integer numSessions) {
         this.numSessions = numSessions;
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

      public void setMessage(String message) {
         this.message = message;
      }

      public void setServerName(String serverName) {
         this.serverName = serverName;
      }

      public void setStatus(String status) {
         this.status = status;
      }
   }

   public static class ResourcesData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer cpuUsagePercentage;
      public Integer memoryUsagePercentage;
   }
}
