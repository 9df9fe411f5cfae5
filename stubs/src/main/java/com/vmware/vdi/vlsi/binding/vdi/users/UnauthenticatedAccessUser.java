// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface UnauthenticatedAccessUser extends ManagedObject {
   void create(@name("userData") UnauthenticatedAccessUserData userData, Future<UserOrGroupId> f);

   void delete(@name("userId") UserOrGroupId userId, Future<Void> f);

   void get(@name("userId") UserOrGroupId userId, Future<UnauthenticatedAccessUserInfo> f);

   void isUnauthenticatedAccessUser(@name("userId") UserOrGroupId userId, Future<Boolean> f);

   void list(Future<UnauthenticatedAccessUserInfo[]> f);

   void update(@name("userData") UnauthenticatedAccessUserData userData, Future<UserOrGroupId> f);

   public static class UnauthenticatedAccessUserData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String description;
      public String hybridLogonConfig;
      public SecureString hybridLogonPassword;
      public String loginName;
      public UserOrGroupId userId;

      public SecureString getHybridLogonPassword() {
         return hybridLogonPassword;
      }

      public void setHybridLogonPassword(SecureString hybridLogonPassword) {
         this.hybridLogonPassword = hybridLogonPassword;
      }

      public String getLoginName() {
         return loginName;
      }

      public UserOrGroupId getUserId() {
         return userId;
      }
   }

   public static class UnauthenticatedAccessUserInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String refId;
      public PodId[] sourcePods;
      public UnauthenticatedAccessUserData userData;

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public UnauthenticatedAccessUserData getUserData() {
         return userData;
      }

      public void setUserData(UnauthenticatedAccessUserData userData) {
         this.userData = userData;
      }
   }
}
