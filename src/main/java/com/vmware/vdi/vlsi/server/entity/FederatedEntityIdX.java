package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.server.util.FaultUtilBase;
import com.vmware.vdi.vlsi.server.util.FederationUtilBase;

import java.util.List;

/**
 * Base class for entity ids that carry the pod federation id as their cluster id.
 */

public abstract class FederatedEntityIdX extends EntityIdX {
   private static final long serialVersionUID = 1L;

   protected FederatedEntityIdX() {
   }

   protected FederatedEntityIdX(List<String> typeHierarchy) {
      super(typeHierarchy);
   }

   protected FederatedEntityIdX(List<String> typeHierarchy, String internalId) {
      super(typeHierarchy, internalId);
   }

   protected FederatedEntityIdX(String internalId) {
      super(internalId);
   }

   protected FederatedEntityIdX(EntityId id) {
      super(id);
   }

   /**
    * @return - a boolean status of whether the derived class has a clusterId or not
    */
   @Override
   protected boolean hasClusterId() {
      return true;
   }

   /**
    * Returns the pod federation id as the cluster id.
    */
   @Override
   protected final String getClusterId() {
      // Final so the cluster part always equals the federation id. An id from another pod then
      // fails parsing with entity-not-found.
      return getFederatedClusterId();
   }

   /**
    * Throws an invalid-request fault until pod federation is initialized. If the federation
    * classes cannot be linked, the literal string "null" is used and serialized into ids like any
    * other cluster id.
    */
   protected static synchronized String getFederatedClusterId() {
      String federatedClusterId = null;
      try {
         if (!FederationUtilBase.isPodFederationInitialized()) {
            throw FaultUtilBase.createInvalidRequest(
                  "Federated ClusterId cannot be obtained as PodFederation has not been initialized.");
         }

         federatedClusterId = FederationUtilBase.getPodFederationId();
      } catch (LinkageError e) {
         // If federation library does not exist, clusterId within my system can be null/any
         // arbitrary string id
         federatedClusterId = "null";
      }

      return federatedClusterId;
   }
}
