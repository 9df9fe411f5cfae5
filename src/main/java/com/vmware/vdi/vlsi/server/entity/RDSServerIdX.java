/*
 * Types the id of an RDS server: an internal id under the fixed type RDSServer, built from a
 * string or from another RDSServerId.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;

public class RDSServerIdX extends LocalEntityIdX implements RDSServerId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "RDSServer";
   }

   public RDSServerIdX(String internalId) {
      super(internalId);
   }

   public RDSServerIdX(RDSServerId id) {
      super(id);
   }
}
