// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodEndpointId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface Pod extends ManagedObject {
   void get(PodId podId, Future<PodInfo> f);

   void list(Future<PodInfo[]> f);

   void update(PodId podId, MapEntry[] map, Future<Void> f);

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
      public String site;

      public GlobalApplicationEntitlementId[] getActiveGlobalApplicationEntitlements() {
         return activeGlobalApplicationEntitlements;
      }

      public void setActiveGlobalApplicationEntitlements(GlobalApplicationEntitlementId[] activeGlobalApplicationEntitlements) {
         this.activeGlobalApplicationEntitlements = activeGlobalApplicationEntitlements;
      }

      public GlobalEntitlementId[] getActiveGlobalEntitlements() {
         return activeGlobalEntitlements;
      }

      public void setActiveGlobalEntitlements(GlobalEntitlementId[] activeGlobalEntitlements) {
         this.activeGlobalEntitlements = activeGlobalEntitlements;
      }

      public Boolean isCloudManaged() {
         return cloudManaged;
      }

      public void setCloudManaged(Boolean cloudManaged) {
         this.cloudManaged = cloudManaged;
      }

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public String getDisplayName() {
         return displayName;
      }

      public void setDisplayName(String displayName) {
         this.displayName = displayName;
      }

      public PodEndpointId[] getEndpoints() {
         return endpoints;
      }

      public void setEndpoints(PodEndpointId[] endpoints) {
         this.endpoints = endpoints;
      }

      public PodId getId() {
         return id;
      }

      public void setId(PodId id) {
         this.id = id;
      }

      public Boolean isLocalPod() {
         return localPod;
      }

      public void setLocalPod(Boolean localPod) {
         this.localPod = localPod;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public String getSite() {
         return site;
      }

      public void setSite(String site) {
         this.site = site;
      }
   }
}
