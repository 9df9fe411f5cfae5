// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.GlobalAccessGroup;
import com.vmware.vdi.vlsi.cname.CName;

public class GlobalAccessGroupCName {
   public static class GlobalAccessGroupBaseCName extends CName<GlobalAccessGroup.GlobalAccessGroupBase> {
      public final CName<GlobalAccessGroupId> parent;

      public GlobalAccessGroupBaseCName() {
         this("");
      }

      public GlobalAccessGroupBaseCName(String prefix) {
         super(prefix);
         this.parent = new CName<>(child("parent"));
      }
   }

   public static class GlobalAccessGroupInfoCName extends CName<GlobalAccessGroup.GlobalAccessGroupInfo> {
      public final GlobalAccessGroupBaseCName base;

      public GlobalAccessGroupInfoCName() {
         this("");
      }

      public GlobalAccessGroupInfoCName(String prefix) {
         super(prefix);
         this.base = new GlobalAccessGroupBaseCName(child("base"));
      }
   }
}
