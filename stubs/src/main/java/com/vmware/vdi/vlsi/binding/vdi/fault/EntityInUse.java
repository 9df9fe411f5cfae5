// Stand-in for the VLSI bindings' fault (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.fault;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;

public class EntityInUse extends ViewRuntimeFault {
   private static final long serialVersionUID = 1L;

   private String errorMessage;
   private EntityId id;
   private EntityId[] usedBy;

   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }

   public void setId(EntityId id) {
      this.id = id;
   }

   public EntityId[] getUsedBy() {
      return usedBy;
   }

   public void setUsedBy(EntityId[] usedBy) {
      this.usedBy = usedBy;
   }
}
