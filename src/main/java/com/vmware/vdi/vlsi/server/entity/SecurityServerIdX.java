/*
 * Types the id of a security server: an internal id under the fixed type SecurityServer, built
 * from a string or from another SecurityServerId.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.SecurityServerId;

public class SecurityServerIdX extends LocalEntityIdX implements SecurityServerId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "SecurityServer";
   }

   public SecurityServerIdX(String internalId) {
      super(internalId);
   }

   public SecurityServerIdX(SecurityServerId id) {
      super(id);
   }
}
