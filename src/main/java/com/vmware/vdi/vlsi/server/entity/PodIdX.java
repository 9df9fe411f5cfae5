/*
 * Represents a pod identifier as a federated entity id of type "Pod" and converts between stored
 * string object ids and PodId values. The private transformer does the conversion in both
 * directions: a null string stays null, and any other string becomes a new PodIdX. Going back, any
 * PodId implementation is accepted and reduced to its internal id. One shared transformer instance
 * is handed, with an attribute definition, to each of the three nested transform classes, which
 * cover single-string, set and change-tracking-set attributes.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class PodIdX extends FederatedEntityIdX implements PodId {
   private static final long serialVersionUID = 1L;

   /**
    * Fixed type name for pod ids; each sibling id class returns its own constant here.
    */
   @Override
   protected String getEntityType() {
      return "Pod";
   }

   public PodIdX() {
   }

   public PodIdX(String internalId) {
      super(internalId);
   }

   public PodIdX(PodId podId) {
      super(podId);
   }

   /**
    * Holds no state, so the single TRANSFORMER instance can serve every transform that uses it.
    */
   private static class PodIdTransformer implements EntityIdTransformer<PodId> {
      @Override
      public PodIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new PodIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(PodId entityId) {
         if (entityId == null) {
            return null;
         }
        PodIdX idX;
        // A PodId from another implementation is copied through the PodId constructor so that
        // getInternalId can be read; a PodIdX is used directly without copying.
        if (entityId instanceof PodIdX) {
            idX = (PodIdX) entityId;
         } else {
            idX = new PodIdX(entityId);
         }
         return idX.getInternalId();
      }
   }

   /**
    * The one transformer passed to every nested transform class below.
    */
   public static EntityIdTransformer<PodId> TRANSFORMER = new PodIdTransformer();

   /**
    * Maps a single string attribute to one PodId.
    */
   static public class PodIdTransform extends ObjectIdToEntityIdTransform<PodId> {
      public PodIdTransform(final AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }

   /**
    * Maps a set-of-strings attribute to a set of PodIds, using the same per-element transformer.
    */
   static public class PodIdSetTransform extends ObjectIdSetToEntityIdSetTransform<PodId> {
      public PodIdSetTransform(final AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }

   static public class PodIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<PodId> {
      public PodIdCTSetTransform(
         final AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
}
