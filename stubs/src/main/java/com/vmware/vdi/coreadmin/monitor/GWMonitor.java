// Stand-in for the product's health monitor (no registry serves it): the monitored servers are hosts; written from its callers.
package com.vmware.vdi.coreadmin.monitor;

/** What a gateway reports of its health. */
public class GWMonitor {
   private final String gatewayId;
   private String gatewayAddr;
   private String gatewayVersion;
   private String gatewayZone;
   private String gatewayType;
   private String gatewayStatus;
   private boolean infoStale;
   private long lastUpdateTime;
   private int numActiveConnections;
   private int numPCOIPConnections;
   private int numBlastConnections;
   private int unrecognizedXMLApiRequestsCount;
   private int unrecognizedBlastRequestsCount;
   private int unrecognizedPcoipRequestsCount;
   private int unrecognizedTunnelRequestsCount;

   /** The monitor of the gateway with this id; the gateway has reported nothing yet. */
   public GWMonitor(String gatewayId) {
      this.gatewayId = gatewayId;
   }

   public String getGatewayAddr() {
      return gatewayAddr;
   }

   public String getGatewayVersion() {
      return gatewayVersion;
   }

   public String getGatewayZone() {
      return gatewayZone;
   }

   public String getGatewayType() {
      return gatewayType;
   }

   public String getGatewayStatus() {
      return gatewayStatus;
   }

   public boolean isInfoStale() {
      return infoStale;
   }

   public long getLastUpdateTime() {
      return lastUpdateTime;
   }

   public int getNumActiveConnections() {
      return numActiveConnections;
   }

   public int getNumPCOIPConnections() {
      return numPCOIPConnections;
   }

   public int getNumBlastConnections() {
      return numBlastConnections;
   }

   public int getUnrecognizedXMLApiRequestsCount() {
      return unrecognizedXMLApiRequestsCount;
   }

   public int getUnrecognizedBlastRequestsCount() {
      return unrecognizedBlastRequestsCount;
   }

   public int getUnrecognizedPcoipRequestsCount() {
      return unrecognizedPcoipRequestsCount;
   }

   public int getUnrecognizedTunnelRequestsCount() {
      return unrecognizedTunnelRequestsCount;
   }
}
