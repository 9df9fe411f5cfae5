/*
 * Represents an application's id as a flat internal id and converts it to and from stored object
 * id strings. One transformer with no state does the work for each element. The two nested
 * transform classes plug it into attributes that hold plain sets or change-tracking sets of object
 * id strings, so each element maps through fromObjectIdToEntityId and fromEntityIdtoObjectId.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;

import java.util.Set;

public class ApplicationIdX extends LocalEntityIdX implements ApplicationId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "Application";
   }

   public ApplicationIdX(String internalId) {
      super(internalId);
   }

   public ApplicationIdX(ApplicationId id) {
      super(id);
   }

   /**
    * Converts between stored object id strings and ApplicationId values. A null input gives null in both
    * directions.
    */
   private static class ApplicationIdTransformer implements EntityIdTransformer<ApplicationId> {
      @Override
      public ApplicationIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new ApplicationIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(ApplicationId entityId) {
         if (entityId == null) {
            return null;
         }
         // An ApplicationId of another class is first wrapped in an ApplicationIdX through the
         // copy constructor; an ApplicationIdX is used as it is.
         ApplicationIdX idX = entityId instanceof ApplicationIdX ? (ApplicationIdX) entityId : new ApplicationIdX(entityId);
         return idX.getInternalId();
      }
   }

   public static final EntityIdTransformer<ApplicationId> TRANSFORMER = new ApplicationIdTransformer();

   /**
    * Binds the shared TRANSFORMER to an attribute defined as Set<String>.
    */
   public static class ApplicationIdSetTransform extends ObjectIdSetToEntityIdSetTransform<ApplicationId> {
      public ApplicationIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }

   /**
    * Gives the same element mapping for an attribute defined as ChangeTrackingSet<String>.
    */
   public static class ApplicationIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<ApplicationId> {
      public ApplicationIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
}
