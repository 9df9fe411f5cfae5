// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodEndpointId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SiteId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface Pod extends ManagedObject {
   void get(@name("podId") PodId podId, Future<PodInfo> f);

   void list(Future<PodInfo[]> f);

   void update(@name("podId") PodId podId, @name("map") MapEntry[] map, Future<Void> f);

   public static class PodInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GlobalApplicationEntitlementId[] activeGlobalApplicationEntitlements;
      public GlobalEntitlementId[] activeGlobalEntitlements;
      public Boolean cloudManaged;
      public String description;
      public String displayName;
      public PodEndpointId[] endpoints;
      public PodId id;
      public Boolean localPod;
      public String refId;
      public SiteId site;

      public void setActiveGlobalApplicationEntitlements(GlobalApplicationEntitlementId[] activeGlobalApplicationEntitlements) {
         this.activeGlobalApplicationEntitlements = activeGlobalApplicationEntitlements;
      }

      public void setActiveGlobalEntitlements(GlobalEntitlementId[] activeGlobalEntitlements) {
         this.activeGlobalEntitlements = activeGlobalEntitlements;
      }

      public Boolean isCloudManaged() {
         return cloudManaged;
      }

      public String getDisplayName() {
         return displayName;
      }

      public void setEndpoints(PodEndpointId[] endpoints) {
         this.endpoints = endpoints;
      }

      public Boolean isLocalPod() {
         return localPod;
      }

      public void setLocalPod(Boolean localPod) {
         this.localPod = localPod;
      }
   }
}
