// Stand-in for the VLSI bindings' entity id class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.impl.vdi;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Objects;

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

   /** Ids of one type are equal when their id strings are. */
   @Override
   public boolean equals(Object obj) {
      VmodlTypeMap types = VmodlTypeMap.Factory.getTypeMap();
      return obj instanceof EntityId
             && Objects.equals(types.getDynamicVmodlType(this), types.getDynamicVmodlType(obj))
             && Objects.equals(id, ((EntityId) obj).getId());
   }

   @Override
   public int hashCode() {
      return id == null ? 0 : id.hashCode();
   }
}
