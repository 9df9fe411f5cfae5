/*
 * Builds and parses the id of a host or cluster in one VC. The VC's internal id is the one
 * hierarchy part, and the inventory path is the internal id, which getHostOrClusterPath returns.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;

import java.util.Collections;
import java.util.List;

/**
 * Id of an object of a VC server: the VC's internal id, then the inventory path of the host or cluster.
 */
public class HostOrClusterIdX extends LocalEntityIdX implements HostOrClusterId {
   private static final long serialVersionUID = 1L;
   private VirtualCenterIdX virtualCenterId;

   @Override
   protected String getEntityType() {
      return "HostOrCluster";
   }

   public HostOrClusterIdX(VirtualCenterId virtualCenterId, String internalId) {
      // toIdX runs twice because a field can be set only after super returns; both calls take the
      // same argument.
      super(Collections.singletonList(VirtualCenterIdX.toIdX(virtualCenterId).getInternalId()), internalId);
      this.virtualCenterId = VirtualCenterIdX.toIdX(virtualCenterId);
   }

   public HostOrClusterIdX(HostOrClusterId id) {
      super(id);
   }

   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      // Any other number of parts, such as two, throws before a VC id is built.
      if (typeHierarchy.size() != 1) {
         throw new IllegalArgumentException("Malformed entity id hierarchy: " + typeHierarchy);
      }
      this.virtualCenterId = new VirtualCenterIdX(typeHierarchy.get(0));
   }

   public VirtualCenterIdX getVirtualCenterId() {
      return virtualCenterId;
   }

   public String getHostOrClusterPath() {
      return getInternalId();
   }
}
