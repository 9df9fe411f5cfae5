// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SiteId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface PodHealth extends ManagedObject {
   void get(PodId podId, Future<PodHealthInfo> f);

   void list(Future<PodHealthInfo[]> f);

   public static class EndpointInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String id;
      public String refId;

      public String getId() {
         return id;
      }

      public void setId(String id) {
         this.id = id;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class PodEndpointHealthData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public EndpointInfo endpointInfo;
      public String lastUpdatedTimestamp;
      public Long roundTripTime;
      public String state;

      public EndpointInfo getEndpointInfo() {
         return endpointInfo;
      }

      public void setEndpointInfo(EndpointInfo endpointInfo) {
         this.endpointInfo = endpointInfo;
      }

      public String getLastUpdatedTimestamp() {
         return lastUpdatedTimestamp;
      }

      public void setLastUpdatedTimestamp(String lastUpdatedTimestamp) {
         this.lastUpdatedTimestamp = lastUpdatedTimestamp;
      }

      public Long getRoundTripTime() {
         return roundTripTime;
      }

      public void setRoundTripTime(Long roundTripTime) {
         this.roundTripTime = roundTripTime;
      }

      public String getState() {
         return state;
      }

      public void setState(String state) {
         this.state = state;
      }
   }

   public static class PodHealthData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PodEndpointHealthData[] endpointHealth;
      public SiteId site;

      public PodEndpointHealthData[] getEndpointHealth() {
         return endpointHealth;
      }

      public void setEndpointHealth(PodEndpointHealthData[] endpointHealth) {
         this.endpointHealth = endpointHealth;
      }

      public SiteId getSite() {
         return site;
      }

      public void setSite(SiteId site) {
         this.site = site;
      }
   }

   public static class PodHealthInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PodHealthData data;
      public String displayName;
      public PodId id;
      public String refId;

      public PodHealthData getData() {
         return data;
      }

      public void setData(PodHealthData data) {
         this.data = data;
      }

      public String getDisplayName() {
         return displayName;
      }

      public void setDisplayName(String displayName) {
         this.displayName = displayName;
      }

      public PodId getId() {
         return id;
      }

      public void setId(PodId id) {
         this.id = id;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }
}
