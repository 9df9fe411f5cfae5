/*
 * Represents an image management stream's id as a flat internal id and converts it to and from
 * stored object id strings. A private transformer with no state maps each value, and TRANSFORMER
 * shares one instance. The nested transform attaches it to a single string attribute, and since
 * both directions pass null through, a null attribute value stays null.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

public class ImageManagementStreamIdX extends LocalEntityIdX implements ImageManagementStreamId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "ImageManagementStream";
   }

   public ImageManagementStreamIdX() {
   }

   public ImageManagementStreamIdX(String internalId) {
      super(internalId);
   }

   public ImageManagementStreamIdX(ImageManagementStreamId id) {
      super(id);
   }

   /**
    * Converts between stored object id strings and ImageManagementStreamId values. A null input gives null in both
    * directions.
    */
   private static class ImageManagementStreamIdTransformer implements EntityIdTransformer<ImageManagementStreamId> {
      @Override
      public ImageManagementStreamIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new ImageManagementStreamIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(ImageManagementStreamId entityId) {
         if (entityId == null) {
            return null;
         }
         // An id of another class is copied through the copy constructor, so getInternalId reads
         // the same id from an ImageManagementStreamIdX.
         ImageManagementStreamIdX idX = entityId instanceof ImageManagementStreamIdX ? (ImageManagementStreamIdX) entityId : new ImageManagementStreamIdX(entityId);
         return idX.getInternalId();
      }
   }

   public static final EntityIdTransformer<ImageManagementStreamId> TRANSFORMER = new ImageManagementStreamIdTransformer();

   /**
    * Give it the AttrDefn of the string attribute that stores the stream's object id.
    */
   public static class ImageManagementStreamIdTransform extends ObjectIdToEntityIdTransform<ImageManagementStreamId> {
      public ImageManagementStreamIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
}
