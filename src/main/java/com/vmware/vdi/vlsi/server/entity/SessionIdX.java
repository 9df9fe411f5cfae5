package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;

import java.util.Collections;
import java.util.List;

public class SessionIdX extends LocalEntityIdX implements SessionId {
      private static final long serialVersionUID = 1L;
   private PodIdX hostingClusterIdX;
   /**
    * Computed once at class initialization and shared by every instance.
    */
   private static final String lmvLocalPodGuid = FederationUtil
            .getLMVLocalPodGuid();

   @Override
   protected String getEntityType() {
      return "Session";
   }

   public SessionIdX(
      final PodIdX hostingPodId,
      final String localSessionId) {
      // For example, a null hostingPodId gives the hierarchy [local pod GUID].
      super(
         Collections.singletonList(hostingPodId != null ? hostingPodId.getInternalId() : lmvLocalPodGuid),
         localSessionId);
   }

   public SessionIdX(SessionId id) {
      super(id);
   }

   public PodIdX getHostingClusterId() {
      return hostingClusterIdX;
   }

   /**
    * Returns true when no hosting pod was recorded, for instance when federation was not
    * initialized during parsing; otherwise it compares the pod's internal id with the local GUID.
    */
   public boolean isLocalSession() {
      if (hostingClusterIdX != null) {
         return lmvLocalPodGuid.equals(hostingClusterIdX.getInternalId());
      }
      return true;
   }

   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      // The hierarchy must have exactly one element: ["podA"] is accepted, while [] or
      // ["podA","x"] throws.
      if (typeHierarchy.size() != 1) {
         throw new IllegalArgumentException("Malformed entity id hierarchy: " + typeHierarchy);
      }
      if (FederationUtil.isPodFederationInitialized()) {
         hostingClusterIdX = new PodIdX(typeHierarchy.get(0));
      }
   }
}
