// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.GatewayId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Declares get, by GatewayId, and list, each passing GatewayHealthInfo to its Future. That record
 * holds status and zone flags, a timestamp and protocol connection counts. Its sessionThreshold is
 * a String, unlike the Integer in ConnectionServerHealth.
 */
public interface GatewayHealth extends ManagedObject {
   void get(GatewayId gatewayId, Future<GatewayHealthInfo> f);

   void list(Future<GatewayHealthInfo[]> f);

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

      public void setConnectionData(ConnectionData connectionData) {
         this.connectionData = connectionData;
      }

      public void setGatewayStatusStale(Boolean gatewayStatusStale) {
         this.gatewayStatusStale = gatewayStatusStale;
      }

      public void setLastUpdatedTimestamp(Long lastUpdatedTimestamp) {
         this.lastUpdatedTimestamp = lastUpdatedTimestamp;
      }

      public void setName(String name) {
         this.name = name;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }
}
