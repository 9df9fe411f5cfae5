// Stand-in for the VLSI bindings' entity id class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.impl.vdi;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;

public class EntityIdImpl extends DynamicDataImpl implements EntityId {
   private static final long serialVersionUID = 1L;

   private String id;

   @Override
   public String getId() {
      return id;
   }

   @Override
   public void setId(String id) {
      this.id = id;
   }
}
