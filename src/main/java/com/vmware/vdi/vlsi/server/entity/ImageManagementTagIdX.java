/*
 * Maps an image management tag's id, a flat internal id, to and from stored object id strings. The
 * private transformer converts one value in each direction and returns null for null, and
 * TRANSFORMER publishes its only instance. The nested transform applies it to an attribute whose
 * stored value is a single String.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

public class ImageManagementTagIdX extends LocalEntityIdX implements ImageManagementTagId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "ImageManagementTag";
   }

   public ImageManagementTagIdX() {
   }

   public ImageManagementTagIdX(String internalId) {
      super(internalId);
   }

   public ImageManagementTagIdX(ImageManagementTagId id) {
      super(id);
   }

   /**
    * Converts between stored object id strings and ImageManagementTagId values. A null input gives null in both
    * directions.
    */
   private static class ImageManagementTagIdTransformer implements EntityIdTransformer<ImageManagementTagId> {
      @Override
      public ImageManagementTagIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new ImageManagementTagIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(ImageManagementTagId entityId) {
         if (entityId == null) {
            return null;
         }
         // A tag id already of this class is read directly; any other implementation is first
         // copied into one.
         ImageManagementTagIdX idX = entityId instanceof ImageManagementTagIdX ? (ImageManagementTagIdX) entityId : new ImageManagementTagIdX(entityId);
         return idX.getInternalId();
      }
   }

   public static final EntityIdTransformer<ImageManagementTagId> TRANSFORMER = new ImageManagementTagIdTransformer();

   /**
    * Construct it with the AttrDefn<String> that holds the tag's object id; the transformer is
    * fixed to TRANSFORMER.
    */
   public static class ImageManagementTagIdTransform extends ObjectIdToEntityIdTransform<ImageManagementTagId> {
      public ImageManagementTagIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
}
