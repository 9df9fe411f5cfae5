/*
 * Types the id of a role as an internal id under the fixed type Role, built from a string or from
 * another RoleId.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.RoleId;

public class RoleIdX extends LocalEntityIdX implements RoleId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "Role";
   }

   public RoleIdX(String internalId) {
      super(internalId);
   }

   public RoleIdX(RoleId id) {
      super(id);
   }
}
