// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.PodEndpointId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SiteId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Declares get, by PodId, and list, each passing PodHealthInfo to its Future. That record nests a
 * site and per-endpoint state, round-trip time and update timestamp.
 */
public interface PodHealth extends ManagedObject {
   void get(PodId podId, Future<PodHealthInfo> f);

   void list(Future<PodHealthInfo[]> f);

   public static class EndpointInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PodEndpointId id;
      public String refId;

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class PodEndpointHealthData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public EndpointInfo endpointInfo;
      public Long lastUpdatedTimestamp;
      public Long roundTripTime;
      public String state;

      public EndpointInfo getEndpointInfo() {
         return endpointInfo;
      }
   }

   public static class PodHealthData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PodEndpointHealthData[] endpointHealth;
      public SiteId site;
   }

   public static class PodHealthInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PodHealthData data;
      public String displayName;
      public PodId id;
      public String refId;

      public void setId(PodId id) {
         this.id = id;
      }
   }
}
