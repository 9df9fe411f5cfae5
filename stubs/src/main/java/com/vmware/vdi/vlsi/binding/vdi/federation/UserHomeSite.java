// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SiteId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserHomeSiteId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface UserHomeSite extends ManagedObject {
   void create(@name("spec") UserHomeSiteBase spec, Future<UserHomeSiteId> f);

   void createOrUpdate(@name("spec") UserHomeSitesSpec spec, Future<UserHomeSiteId[]> f);

   void delete(@name("userHomeSiteId") UserHomeSiteId userHomeSiteId, Future<Void> f);

   void deleteUserHomeSites(@name("userHomeSiteIds") UserHomeSiteId[] userHomeSiteIds, Future<Void> f);

   void get(@name("userHomeSiteId") UserHomeSiteId userHomeSiteId, Future<UserHomeSiteInfo> f);

   void getInfos(@name("userHomeSiteIds") UserHomeSiteId[] userHomeSiteIds, Future<UserHomeSiteInfo[]> f);

   void list(@name("userOrGroupId") UserOrGroupId userOrGroupId, Future<UserHomeSiteInfo[]> f);

   void resolve(@name("userOrGroupId") UserOrGroupId userOrGroupId, @name("geId") GlobalEntitlementId geId, Future<UserHomeSiteInfo[]> f);

   void resolveForGAE(@name("userOrGroupId") UserOrGroupId userOrGroupId, @name("gaeId") GlobalApplicationEntitlementId gaeId, Future<UserHomeSiteInfo[]> f);

   void resolveHomeSites(@name("user") UserOrGroupId user, Future<UserHomeSiteResolutionInfo[]> f);

   public static class UserHomeSiteBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GlobalApplicationEntitlementId globalApplicationEntitlement;
      public GlobalEntitlementId globalEntitlement;
      public SiteId site;
      public Boolean useHomesiteForRedirection;
      public UserOrGroupId userOrGroup;

      public GlobalApplicationEntitlementId getGlobalApplicationEntitlement() {
         return globalApplicationEntitlement;
      }

      public void setGlobalApplicationEntitlement(GlobalApplicationEntitlementId globalApplicationEntitlement) {
         this.globalApplicationEntitlement = globalApplicationEntitlement;
      }

      public GlobalEntitlementId getGlobalEntitlement() {
         return globalEntitlement;
      }

      public void setGlobalEntitlement(GlobalEntitlementId globalEntitlement) {
         this.globalEntitlement = globalEntitlement;
      }

      public SiteId getSite() {
         return site;
      }

      public Boolean getUseHomesiteForRedirection() {
         return useHomesiteForRedirection;
      }

      public UserOrGroupId getUserOrGroup() {
         return userOrGroup;
      }
   }

   public static class UserHomeSiteInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public UserHomeSiteBase base;
      public UserHomeSiteId id;
      public String refId;

      public UserHomeSiteBase getBase() {
         return base;
      }

      public void setId(UserHomeSiteId id) {
         this.id = id;
      }
   }

   public static class UserHomeSiteResolutionData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public UserOrGroupId group;
      public String groupName;
      public UserHomeSiteId id;
      public SiteId site;
      public String siteName;
      public String type;
   }

   public static class UserHomeSiteResolutionInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public EntityId globalEntitlement;
      public String globalEntitlementName;
      public UserHomeSiteResolutionData[] resolvedData;

      public void setResolvedData(UserHomeSiteResolutionData[] resolvedData) {
         this.resolvedData = resolvedData;
      }
   }

   public static class UserHomeSitesSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean allowUpdate;
      public UserHomeSiteBase[] bases;

      public Boolean getAllowUpdate() {
         return allowUpdate;
      }
   }
}
