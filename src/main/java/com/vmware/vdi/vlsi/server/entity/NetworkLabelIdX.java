/*
 * Types the id of a network label under a VC server, with the VC's internal id as the single
 * hierarchy part and the label name as the internal id.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.NetworkLabelId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;

import java.util.Collections;
import java.util.List;

/**
 * Id of an object of a VC server: the VC's internal id, then the name of the network label.
 */
public class NetworkLabelIdX extends LocalEntityIdX implements NetworkLabelId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "NetworkLabel";
   }

   public NetworkLabelIdX(VirtualCenterId virtualCenterId, String internalId) {
      // Converting through toIdX lets callers pass any VirtualCenterId implementation.
      super(Collections.singletonList(VirtualCenterIdX.toIdX(virtualCenterId).getInternalId()), internalId);
   }

   public NetworkLabelIdX(NetworkLabelId id) {
      super(id);
   }

   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      // Rejects any hierarchy that does not have exactly one part; the part itself is not
      // inspected.
      if (typeHierarchy.size() != 1) {
         throw new IllegalArgumentException("Malformed entity id hierarchy: " + typeHierarchy);
      }
   }
}
