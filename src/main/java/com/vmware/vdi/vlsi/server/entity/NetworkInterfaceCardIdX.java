/*
 * Types the id of a network interface card under a VC server: the VC's internal id is the single
 * hierarchy part and the card name is the internal id.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.NetworkInterfaceCardId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;

import java.util.Collections;
import java.util.List;

/**
 * Id of an object of a VC server: the VC's internal id, then the name of the network interface card.
 */
public class NetworkInterfaceCardIdX extends LocalEntityIdX implements NetworkInterfaceCardId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "NetworkInterfaceCard";
   }

   public NetworkInterfaceCardIdX(VirtualCenterId virtualCenterId, String internalId) {
      // toIdX accepts any VirtualCenterId; only its internal id is kept, and no getter returns it.
      super(Collections.singletonList(VirtualCenterIdX.toIdX(virtualCenterId).getInternalId()), internalId);
   }

   public NetworkInterfaceCardIdX(NetworkInterfaceCardId id) {
      super(id);
   }

   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      // Only the part count is checked; a one-part list holding any string passes.
      if (typeHierarchy.size() != 1) {
         throw new IllegalArgumentException("Malformed entity id hierarchy: " + typeHierarchy);
      }
   }
}
