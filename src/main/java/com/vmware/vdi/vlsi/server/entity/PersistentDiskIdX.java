/*
 * Types the id of a persistent disk, carrying only an internal id under the fixed type
 * PersistentDisk. A shared, stateless transformer maps stored object id strings to these ids and
 * back. The nested set transform applies it element by element, so a set-valued string attribute
 * reads and writes as a set of PersistentDiskId.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.vlsi.binding.vdi.entity.PersistentDiskId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;

import java.util.Set;

public class PersistentDiskIdX extends LocalEntityIdX implements PersistentDiskId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "PersistentDisk";
   }

   public PersistentDiskIdX(String internalId) {
      super(internalId);
   }

   public PersistentDiskIdX(PersistentDiskId id) {
      super(id);
   }

   /**
    * Converts between stored object id strings and PersistentDiskId values. A null input gives null in both
    * directions.
    */
   private static class PersistentDiskIdTransformer implements EntityIdTransformer<PersistentDiskId> {
      @Override
      public PersistentDiskIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new PersistentDiskIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(PersistentDiskId entityId) {
         if (entityId == null) {
            return null;
         }
         // Other PersistentDiskId implementations are wrapped by the copy constructor so that
         // their internal id can be read.
         PersistentDiskIdX idX = entityId instanceof PersistentDiskIdX ? (PersistentDiskIdX) entityId : new PersistentDiskIdX(entityId);
         return idX.getInternalId();
      }
   }

   /**
    * Shared by every set transform created here; it holds no state.
    */
   public static final EntityIdTransformer<PersistentDiskId> TRANSFORMER = new PersistentDiskIdTransformer();

   public static class PersistentDiskIdSetTransform extends ObjectIdSetToEntityIdSetTransform<PersistentDiskId> {
      public PersistentDiskIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
}
