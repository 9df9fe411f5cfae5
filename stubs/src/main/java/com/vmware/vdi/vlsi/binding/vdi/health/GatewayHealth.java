// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.GatewayId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface GatewayHealth extends ManagedObject {
   void get(GatewayId gatewayId, Future<GatewayHealthInfo> f);

   public static class ConnectionData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer numActiveConnections;
      public Integer numBlastConnections;
      public Integer numPcoipConnections;
      public String sessionThreshold;
      public Integer unrecognizedBlastRequestsCount;
      public Integer unrecognizedPcoipRequestsCount;
      public Integer unrecognizedTunnelRequestsCount;
      public Integer unrecognizedXMLApiRequestsCount;

      public Integer getNumActiveConnections() {
         return numActiveConnections;
      }

      public void setNumActiveConnections(Integer numActiveConnections) {
         this.numActiveConnections = numActiveConnections;
      }

      public Integer getNumBlastConnections() {
         return numBlastConnections;
      }

      public void setNumBlastConnections(Integer numBlastConnections) {
         this.numBlastConnections = numBlastConnections;
      }

      public Integer getNumPcoipConnections() {
         return numPcoipConnections;
      }

      public void setNumPcoipConnections(Integer numPcoipConnections) {
         this.numPcoipConnections = numPcoipConnections;
      }

      public String getSessionThreshold() {
         return sessionThreshold;
      }

      public void setSessionThreshold(String sessionThreshold) {
         this.sessionThreshold = sessionThreshold;
      }

      public Integer getUnrecognizedBlastRequestsCount() {
         return unrecognizedBlastRequestsCount;
      }

      public void setUnrecognizedBlastRequestsCount(Integer unrecognizedBlastRequestsCount) {
         this.unrecognizedBlastRequestsCount = unrecognizedBlastRequestsCount;
      }

      public Integer getUnrecognizedPcoipRequestsCount() {
         return unrecognizedPcoipRequestsCount;
      }

      public void setUnrecognizedPcoipRequestsCount(Integer unrecognizedPcoipRequestsCount) {
         this.unrecognizedPcoipRequestsCount = unrecognizedPcoipRequestsCount;
      }

      public Integer getUnrecognizedTunnelRequestsCount() {
         return unrecognizedTunnelRequestsCount;
      }

      public void setUnrecognizedTunnelRequestsCount(Integer unrecognizedTunnelRequestsCount) {
         this.unrecognizedTunnelRequestsCount = unrecognizedTunnelRequestsCount;
      }

      public Integer getUnrecognizedXMLApiRequestsCount() {
         return unrecognizedXMLApiRequestsCount;
      }

      public void setUnrecognizedXMLApiRequestsCount(Integer unrecognizedXMLApiRequestsCount) {
         this.unrecognizedXMLApiRequestsCount = unrecognizedXMLApiRequestsCount;
      }
   }

   public static class GatewayHealthInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String address;
      public ConnectionData connectionData;
      public Boolean gatewayContacted;
      public Boolean gatewayStatusActive;
      public Boolean gatewayStatusStale;
      public Boolean gatewayZoneInternal;
      public GatewayId id;
      public Long lastUpdatedTimestamp;
      public String name;
      public String refId;
      public String type;
      public String version;

      public String getAddress() {
         return address;
      }

      public void setAddress(String address) {
         this.address = address;
      }

      public ConnectionData getConnectionData() {
         return connectionData;
      }

      public void setConnectionData(ConnectionData connectionData) {
         this.connectionData = connectionData;
      }

      public Boolean getGatewayContacted() {
         return gatewayContacted;
      }

      public void setGatewayContacted(Boolean gatewayContacted) {
         this.gatewayContacted = gatewayContacted;
      }

      public Boolean getGatewayStatusActive() {
         return gatewayStatusActive;
      }

      public void setGatewayStatusActive(Boolean gatewayStatusActive) {
         this.gatewayStatusActive = gatewayStatusActive;
      }

      public Boolean getGatewayStatusStale() {
         return gatewayStatusStale;
      }

      public void setGatewayStatusStale(Boolean gatewayStatusStale) {
         this.gatewayStatusStale = gatewayStatusStale;
      }

      public Boolean getGatewayZoneInternal() {
         return gatewayZoneInternal;
      }

      public void setGatewayZoneInternal(Boolean gatewayZoneInternal) {
         this.gatewayZoneInternal = gatewayZoneInternal;
      }

      public GatewayId getId() {
         return id;
      }

      public void setId(GatewayId id) {
         this.id = id;
      }

      public Long getLastUpdatedTimestamp() {
         return lastUpdatedTimestamp;
      }

      public void setLastUpdatedTimestamp(Long lastUpdatedTimestamp) {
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

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }
}
