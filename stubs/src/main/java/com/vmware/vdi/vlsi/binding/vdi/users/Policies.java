// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface Policies extends ManagedObject {
   void clear(@name("resourceId") EntityId resourceId, @name("userId") UserOrGroupId userId, Future<Void> f);

   void get(@name("resourceId") EntityId resourceId, @name("userId") UserOrGroupId userId, Future<PoliciesInfo> f);

   void list(@name("resourceId") EntityId resourceId, Future<PoliciesInfo[]> f);

   void listUnentitledPolicies(Future<PoliciesInfo[]> f);

   void set(@name("resourceId") EntityId resourceId, @name("userId") UserOrGroupId userId, @name("policiesSettings") PoliciesSettings policiesSettings, Future<Void> f);

   void update(@name("resourceId") EntityId resourceId, @name("userId") UserOrGroupId userId, @name("updates") MapEntry[] updates, Future<Void> f);

   public static class PoliciesInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PoliciesSettings effectivePolicies;
      public PoliciesSettings globalPolicies;
      public EntityId resource;
      public PoliciesSettings resourcePolicies;
      public UserOrGroupId userOrGroup;
      public PoliciesSettings userPolicies;

      public PoliciesSettings getEffectivePolicies() {
         return effectivePolicies;
      }

      public void setEffectivePolicies(PoliciesSettings effectivePolicies) {
         this.effectivePolicies = effectivePolicies;
      }

      public PoliciesSettings getGlobalPolicies() {
         return globalPolicies;
      }

      public void setGlobalPolicies(PoliciesSettings globalPolicies) {
         this.globalPolicies = globalPolicies;
      }

      public void setResource(EntityId resource) {
         this.resource = resource;
      }

      public PoliciesSettings getResourcePolicies() {
         return resourcePolicies;
      }

      public void setResourcePolicies(PoliciesSettings resourcePolicies) {
         this.resourcePolicies = resourcePolicies;
      }

      public void setUserOrGroup(UserOrGroupId userOrGroup) {
         this.userOrGroup = userOrGroup;
      }

      public PoliciesSettings getUserPolicies() {
         return userPolicies;
      }

      public void setUserPolicies(PoliciesSettings userPolicies) {
         this.userPolicies = userPolicies;
      }
   }

   public static class PoliciesSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String allowMultimediaRedirection;
      public String allowPCoIPHardwareAcceleration;
      public String allowRemoteMode;
      public String allowUSBAccess;
      public String pcoipHardwareAccelerationPriority;

      public String getAllowMultimediaRedirection() {
         return allowMultimediaRedirection;
      }

      public void setAllowMultimediaRedirection(String allowMultimediaRedirection) {
         this.allowMultimediaRedirection = allowMultimediaRedirection;
      }

      public String getAllowPCoIPHardwareAcceleration() {
         return allowPCoIPHardwareAcceleration;
      }

      public void setAllowPCoIPHardwareAcceleration(String allowPCoIPHardwareAcceleration) {
         this.allowPCoIPHardwareAcceleration = allowPCoIPHardwareAcceleration;
      }

      public String getAllowRemoteMode() {
         return allowRemoteMode;
      }

      public void setAllowRemoteMode(String allowRemoteMode) {
         this.allowRemoteMode = allowRemoteMode;
      }

      public String getAllowUSBAccess() {
         return allowUSBAccess;
      }

      public void setAllowUSBAccess(String allowUSBAccess) {
         this.allowUSBAccess = allowUSBAccess;
      }

      public String getPcoipHardwareAccelerationPriority() {
         return pcoipHardwareAccelerationPriority;
      }

      public void setPcoipHardwareAccelerationPriority(String pcoipHardwareAccelerationPriority) {
         this.pcoipHardwareAccelerationPriority = pcoipHardwareAccelerationPriority;
      }
   }
}
