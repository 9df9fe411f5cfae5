/*
 * Desktop pool entity id whose internal id is the pool's common name lowercased, with a
 * transformer and three attribute transforms that convert between stored object ids and these ids.
 * Unlike the access-group transformer, a null object id maps to a null id and back, with no
 * default entity.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class DesktopIdX extends LocalEntityIdX implements DesktopId {
   public static final String DESKTOP = "Desktop";
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return DESKTOP;
   }

   public DesktopIdX(String poolCn) {
      // Lowercasing makes ids case-insensitive on the way in: "Pool1" and "pool1" produce the same
      // id, and the object id written back is "pool1". A null poolCn throws, which is why the
      // transformer checks for null first.
      super(poolCn.toLowerCase());
   }

   public DesktopIdX(DesktopId id) {
      super(id);
   }

   private static class DesktopIdTransformer implements EntityIdTransformer<DesktopId> {
      @Override
      public DesktopIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new DesktopIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(DesktopId entityId) {
         if (entityId == null) {
            return null;
         }
         DesktopIdX idX;
         if (entityId instanceof DesktopIdX) {
            idX = (DesktopIdX)entityId;
         } else {
            // Other DesktopId implementations are wrapped through the DesktopId constructor before
            // the internal id is read.
            idX = new DesktopIdX(entityId);
         }
         return idX.getInternalId();
      }
   }

   /**
    * Public, and shared by the single, Set and ChangeTrackingSet transforms below.
    */
   public static EntityIdTransformer<DesktopId> TRANSFORMER = new DesktopIdTransformer();

   public static class DesktopIdTransform extends ObjectIdToEntityIdTransform<DesktopId> {
      public DesktopIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }

   public static class DesktopIdSetTransform extends ObjectIdSetToEntityIdSetTransform<DesktopId> {
      public DesktopIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }

   public static class DesktopIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<DesktopId> {
      public DesktopIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
}
