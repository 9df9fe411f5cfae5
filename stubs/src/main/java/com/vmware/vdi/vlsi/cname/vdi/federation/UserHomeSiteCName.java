// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SiteId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.federation.UserHomeSite;
import com.vmware.vdi.vlsi.cname.CName;

public class UserHomeSiteCName {
   public static class UserHomeSiteBaseCName extends CName<UserHomeSite.UserHomeSiteBase> {
      public final CName<GlobalApplicationEntitlementId> globalApplicationEntitlement;
      public final CName<GlobalEntitlementId> globalEntitlement;
      public final CName<SiteId> site;
      public final CName<UserOrGroupId> userOrGroup;

      public UserHomeSiteBaseCName() {
         this("");
      }

      public UserHomeSiteBaseCName(String prefix) {
         super(prefix);
         this.globalApplicationEntitlement = new CName<>(child("globalApplicationEntitlement"));
         this.globalEntitlement = new CName<>(child("globalEntitlement"));
         this.site = new CName<>(child("site"));
         this.userOrGroup = new CName<>(child("userOrGroup"));
      }
   }

   public static class UserHomeSiteInfoCName extends CName<UserHomeSite.UserHomeSiteInfo> {
      public final UserHomeSiteBaseCName base;
      public final CName<String> refId;

      public UserHomeSiteInfoCName() {
         this("");
      }

      public UserHomeSiteInfoCName(String prefix) {
         super(prefix);
         this.base = new UserHomeSiteBaseCName(child("base"));
         this.refId = new CName<>(child("refId"));
      }
   }
}
