// Stand-in for the VLSI bindings' fault (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.fault;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;

public class InsufficientPermission extends ViewRuntimeFault {
   private static final long serialVersionUID = 1L;

   private AccessGroupId accessGroup;
   private GlobalAccessGroupId globalAccessGroup;
   private String[] privileges;
   private EntityId resource;

   public void setAccessGroup(AccessGroupId accessGroup) {
      this.accessGroup = accessGroup;
   }

   public void setGlobalAccessGroup(GlobalAccessGroupId globalAccessGroup) {
      this.globalAccessGroup = globalAccessGroup;
   }

   public void setPrivileges(String[] privileges) {
      this.privileges = privileges;
   }

   public void setResource(EntityId resource) {
      this.resource = resource;
   }
}
