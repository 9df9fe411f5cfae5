/*
 * A gateway id held only as a flat internal id with no hierarchy parts, made from a string or
 * copied from any GatewayId.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.GatewayId;

public class GatewayIdX extends LocalEntityIdX implements GatewayId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "Gateway";
   }

   public GatewayIdX(String internalId) {
      super(internalId);
   }

   public GatewayIdX(GatewayId id) {
      super(id);
   }
}
