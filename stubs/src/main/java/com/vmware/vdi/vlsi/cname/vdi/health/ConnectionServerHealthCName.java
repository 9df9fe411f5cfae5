// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.health.ConnectionServerHealth;
import com.vmware.vdi.vlsi.cname.CName;

public class ConnectionServerHealthCName {
   public static class ConnectionDataCName extends CName<ConnectionServerHealth.ConnectionData> {
      public final CName<String> numBSGSessions;
      public final CName<String> numConnections;
      public final CName<String> numConnectionsHigh;
      public final CName<String> numPSGSessions;
      public final CName<String> numRDPGatewayedSessions;
      public final CName<String> numTunneledSessions;
      public final CName<String> numViewComposerConnections;
      public final CName<String> numViewComposerConnectionsHigh;
      public final CName<String> sessionThreshold;
      public final CName<String> unrecognizedPcoipRequestsCount;
      public final CName<String> unrecognizedTunnelRequestsCount;
      public final CName<String> unrecognizedXMLApiRequestsCount;

      public ConnectionDataCName() {
         this("");
      }

      public ConnectionDataCName(String prefix) {
         super(prefix);
         this.numBSGSessions = new CName<>(child("numBSGSessions"));
         this.numConnections = new CName<>(child("numConnections"));
         this.numConnectionsHigh = new CName<>(child("numConnectionsHigh"));
         this.numPSGSessions = new CName<>(child("numPSGSessions"));
         this.numRDPGatewayedSessions = new CName<>(child("numRDPGatewayedSessions"));
         this.numTunneledSessions = new CName<>(child("numTunneledSessions"));
         this.numViewComposerConnections = new CName<>(child("numViewComposerConnections"));
         this.numViewComposerConnectionsHigh = new CName<>(child("numViewComposerConnectionsHigh"));
         this.sessionThreshold = new CName<>(child("sessionThreshold"));
         this.unrecognizedPcoipRequestsCount = new CName<>(child("unrecognizedPcoipRequestsCount"));
         this.unrecognizedTunnelRequestsCount = new CName<>(child("unrecognizedTunnelRequestsCount"));
         this.unrecognizedXMLApiRequestsCount = new CName<>(child("unrecognizedXMLApiRequestsCount"));
      }
   }

   public static class ConnectionServerHealthInfoCName extends CName<ConnectionServerHealth.ConnectionServerHealthInfo> {
      public final CertificateHealthDataCName certificateHealth;
      public final ConnectionDataCName connectionData;
      public final CName<String> defaultCertificate;
      public final CName<String> lastUpdatedTimestamp;
      public final CName<String> refId;
      public final ResourcesDataCName resourcesData;
      public final CName<String> status;

      public ConnectionServerHealthInfoCName() {
         this("");
      }

      public ConnectionServerHealthInfoCName(String prefix) {
         super(prefix);
         this.certificateHealth = new CertificateHealthDataCName(child("certificateHealth"));
         this.connectionData = new ConnectionDataCName(child("connectionData"));
         this.defaultCertificate = new CName<>(child("defaultCertificate"));
         this.lastUpdatedTimestamp = new CName<>(child("lastUpdatedTimestamp"));
         this.refId = new CName<>(child("refId"));
         this.resourcesData = new ResourcesDataCName(child("resourcesData"));
         this.status = new CName<>(child("status"));
      }
   }

   public static class ResourcesDataCName extends CName<ConnectionServerHealth.ResourcesData> {
      public final CName<String> cpuUsagePercentage;
      public final CName<String> memoryUsagePercentage;

      public ResourcesDataCName() {
         this("");
      }

      public ResourcesDataCName(String prefix) {
         super(prefix);
         this.cpuUsagePercentage = new CName<>(child("cpuUsagePercentage"));
         this.memoryUsagePercentage = new CName<>(child("memoryUsagePercentage"));
      }
   }
}
