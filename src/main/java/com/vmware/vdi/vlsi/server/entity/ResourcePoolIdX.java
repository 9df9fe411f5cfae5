/*
 * Types the id of a resource pool under a VC server: the VC's internal id is the one hierarchy
 * part and the pool's inventory path is the internal id.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.ResourcePoolId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;

import java.util.Collections;
import java.util.List;

/**
 * Id of an object of a VC server: the VC's internal id, then the inventory path of the resource pool.
 */
public class ResourcePoolIdX extends LocalEntityIdX implements ResourcePoolId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "ResourcePool";
   }

   public ResourcePoolIdX(VirtualCenterId virtualCenterId, String internalId) {
      super(Collections.singletonList(VirtualCenterIdX.toIdX(virtualCenterId).getInternalId()), internalId);
   }

   public ResourcePoolIdX(ResourcePoolId id) {
      super(id);
   }

   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      // Only the count is checked; the VC id is not kept in a field.
      if (typeHierarchy.size() != 1) {
         throw new IllegalArgumentException("Malformed entity id hierarchy: " + typeHierarchy);
      }
   }

   /**
    * The path is the internal id itself, so it never needs parsing.
    */
   public String getResourcePoolPath() {
      return getInternalId();
   }
}
