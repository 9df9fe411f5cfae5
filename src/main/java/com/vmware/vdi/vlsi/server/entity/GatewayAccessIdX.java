/*
 * A GatewayAccessId kept only as a flat internal id with no parent hierarchy; it is built from a
 * string or copied from another GatewayAccessId.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.GatewayAccessId;

public class GatewayAccessIdX extends LocalEntityIdX implements GatewayAccessId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "GatewayAccess";
   }

   public GatewayAccessIdX(String internalId) {
      super(internalId);
   }

   public GatewayAccessIdX(GatewayAccessId id) {
      super(id);
   }
}
