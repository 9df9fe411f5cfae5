/*
 * Types the id of an RCX client: only an internal id, under the fixed type RCXClient, built from a
 * string or copied from another RCXClientId.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.RCXClientId;

public class RCXClientIdX extends LocalEntityIdX implements RCXClientId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "RCXClient";
   }

   public RCXClientIdX(String internalId) {
      super(internalId);
   }

   public RCXClientIdX(RCXClientId id) {
      super(id);
   }
}
