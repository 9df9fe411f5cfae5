// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.UnauthenticatedAccessUser;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.cname.vdi.util.SecureStringCName;

public class UnauthenticatedAccessUserCName {
   public static class UnauthenticatedAccessUserDataCName extends CName<UnauthenticatedAccessUser.UnauthenticatedAccessUserData> {
      public final CName<String> description;
      public final CName<String> hybridLogonConfig;
      public final SecureStringCName hybridLogonPassword;
      public final CName<String> loginName;
      public final CName<UserOrGroupId> userId;

      public UnauthenticatedAccessUserDataCName() {
         this("");
      }

      public UnauthenticatedAccessUserDataCName(String prefix) {
         super(prefix);
         this.description = new CName<>(child("description"));
         this.hybridLogonConfig = new CName<>(child("hybridLogonConfig"));
         this.hybridLogonPassword = new SecureStringCName(child("hybridLogonPassword"));
         this.loginName = new CName<>(child("loginName"));
         this.userId = new CName<>(child("userId"));
      }
   }

   public static class UnauthenticatedAccessUserInfoCName extends CName<UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo> {
      public final UnauthenticatedAccessUserDataCName userData;

      public UnauthenticatedAccessUserInfoCName() {
         this("");
      }

      public UnauthenticatedAccessUserInfoCName(String prefix) {
         super(prefix);
         this.userData = new UnauthenticatedAccessUserDataCName(child("userData"));
      }
   }
}
