/*
 * Maps an image management version's id to and from stored object id strings; the id has no
 * hierarchy, so the stored string and the internal id are the same. Reading calls
 * fromObjectIdToEntityId and writing calls fromEntityIdtoObjectId. The nested transform wires both
 * to one string attribute through the shared TRANSFORMER instance.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

public class ImageManagementVersionIdX extends LocalEntityIdX implements ImageManagementVersionId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "ImageManagementVersion";
   }

   public ImageManagementVersionIdX() {
   }

   public ImageManagementVersionIdX(String internalId) {
      super(internalId);
   }

   public ImageManagementVersionIdX(ImageManagementVersionId id) {
      super(id);
   }

   /**
    * Converts between stored object id strings and ImageManagementVersionId values. A null input gives null in both
    * directions.
    */
   private static class ImageManagementVersionIdTransformer implements EntityIdTransformer<ImageManagementVersionId> {
      @Override
      public ImageManagementVersionIdX fromObjectIdToEntityId(String objectId) {
         // A null stored id yields a null id rather than an id that wraps null.
         return objectId == null ? null : new ImageManagementVersionIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(ImageManagementVersionId entityId) {
         if (entityId == null) {
            return null;
         }
         // ImageManagementVersionId objects from other implementations are copied into this class
         // before the internal id is taken.
         ImageManagementVersionIdX idX = entityId instanceof ImageManagementVersionIdX ? (ImageManagementVersionIdX) entityId : new ImageManagementVersionIdX(entityId);
         return idX.getInternalId();
      }
   }

   public static final EntityIdTransformer<ImageManagementVersionId> TRANSFORMER = new ImageManagementVersionIdTransformer();

   /**
    * Binds one AttrDefn<String> to TRANSFORMER; the attribute holds the version's object id.
    */
   public static class ImageManagementVersionIdTransform extends ObjectIdToEntityIdTransform<ImageManagementVersionId> {
      public ImageManagementVersionIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
}
