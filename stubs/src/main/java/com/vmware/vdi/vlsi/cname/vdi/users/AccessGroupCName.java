// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.AccessGroup;
import com.vmware.vdi.vlsi.cname.CName;

public class AccessGroupCName {
   public static class AccessGroupBaseCName extends CName<AccessGroup.AccessGroupBase> {
      public final CName<AccessGroupId> parent;

      public AccessGroupBaseCName() {
         this("");
      }

      public AccessGroupBaseCName(String prefix) {
         super(prefix);
         this.parent = new CName<>(child("parent"));
      }
   }

   public static class AccessGroupInfoCName extends CName<AccessGroup.AccessGroupInfo> {
      public final AccessGroupBaseCName base;

      public AccessGroupInfoCName() {
         this("");
      }

      public AccessGroupInfoCName(String prefix) {
         super(prefix);
         this.base = new AccessGroupBaseCName(child("base"));
      }
   }
}
