// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface GatewayAccessUserOrGroup extends ManagedObject {
   void create(@name("data") GatewayAccessUserOrGroupData data, Future<UserOrGroupId> f);

   void delete(@name("id") UserOrGroupId id, Future<Void> f);

   void get(@name("id") UserOrGroupId id, Future<GatewayAccessUserOrGroupInfo> f);

   void list(Future<GatewayAccessUserOrGroupInfo[]> f);

   public static class GatewayAccessUserOrGroupData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String domain;
      public String email;
      public Boolean group;
      public String name;
      public String phone;
      public String sid;

      public void setDomain(String domain) {
         this.domain = domain;
      }

      public void setEmail(String email) {
         this.email = email;
      }

      public void setGroup(Boolean group) {
         this.group = group;
      }

      public void setName(String name) {
         this.name = name;
      }

      public void setPhone(String phone) {
         this.phone = phone;
      }

      public void setSid(String sid) {
         this.sid = sid;
      }
   }

   public static class GatewayAccessUserOrGroupInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GatewayAccessUserOrGroupData data;
      public UserOrGroupId userOrGroupId;
   }
}
