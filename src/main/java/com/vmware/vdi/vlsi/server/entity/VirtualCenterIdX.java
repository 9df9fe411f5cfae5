/*
 * Types the id of a VC server as an internal id under the fixed type VirtualCenter. Other
 * VC-scoped ids call toIdX to get a VirtualCenterIdX from any VirtualCenterId, then copy its
 * internal id into their own hierarchy. A shared, stateless transformer and the nested transform
 * map a stored string attribute to this id and back.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

public class VirtualCenterIdX extends LocalEntityIdX implements VirtualCenterId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "VirtualCenter";
   }

   public VirtualCenterIdX(String internalId) {
      super(internalId);
   }

   public VirtualCenterIdX(VirtualCenterId id) {
      super(id);
   }

   /**
    * Returns the same object when it is already a VirtualCenterIdX, and otherwise a new copy; it
    * is visible only inside this package.
    */
   static VirtualCenterIdX toIdX(VirtualCenterId id) {
      return id instanceof VirtualCenterIdX ? (VirtualCenterIdX) id : new VirtualCenterIdX(id);
   }

   /**
    * Converts between stored object id strings and VirtualCenterId values. A null input gives null in both
    * directions.
    */
   private static class VirtualCenterIdTransformer implements EntityIdTransformer<VirtualCenterId> {
      @Override
      public VirtualCenterIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new VirtualCenterIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(VirtualCenterId entityId) {
         if (entityId == null) {
            return null;
         }
         // The same narrowing as toIdX, written inline.
         VirtualCenterIdX idX = entityId instanceof VirtualCenterIdX ? (VirtualCenterIdX) entityId : new VirtualCenterIdX(entityId);
         return idX.getInternalId();
      }
   }

   /**
    * Shared by every VirtualCenterIdTransform.
    */
   public static final EntityIdTransformer<VirtualCenterId> TRANSFORMER = new VirtualCenterIdTransformer();

   public static class VirtualCenterIdTransform extends ObjectIdToEntityIdTransform<VirtualCenterId> {
      public VirtualCenterIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
}
