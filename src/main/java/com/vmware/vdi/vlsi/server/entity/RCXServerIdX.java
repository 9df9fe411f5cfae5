/*
 * Types the id of an RCX server as an internal id under the fixed type RCXServer, built only from
 * a string.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.RCXServerId;

public class RCXServerIdX extends LocalEntityIdX implements RCXServerId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "RCXServer";
   }

   public RCXServerIdX(String internalId) {
      super(internalId);
   }
}
