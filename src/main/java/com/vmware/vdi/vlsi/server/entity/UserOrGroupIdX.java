/*
 * Entity id for a user or group, whose internal id is the SID given to the constructor. getSID
 * pulls the SID out of a full id string. A single transformer converts between stored object id
 * strings and UserOrGroupIdX values. The three nested transform classes pass it on for
 * single-valued attributes, plain sets and change-tracking sets of object ids. Unlike the local
 * ids, this class extends EntityIdX directly.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.List;
import java.util.Set;

public class UserOrGroupIdX extends EntityIdX implements UserOrGroupId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "UserOrGroup";
   }

   public UserOrGroupIdX(String sid) {
      super(sid);
   }

   public UserOrGroupIdX(UserOrGroupId id) {
      super(id);
   }
   
   /**
    * Splits the full id with the inherited split and returns its last part. A null id returns
    * null, and so does an exception from indexing the parts, such as on an empty list; exceptions
    * from split itself are not caught.
    */
   public static String getSID(UserOrGroupId userOrGroupId) {
      if(userOrGroupId == null) { 
         return null;
      }
      List<String> parts = split(userOrGroupId.getId());
      try {
         return parts.get(parts.size()-1);
      } catch (Exception ex) {
         return null;
      }
   }
   
   // Transformers between object ids and entity ids
   
   public static class UserOrGroupIdTransformer implements EntityIdTransformer<UserOrGroupId> {
      @Override
      public UserOrGroupIdX fromObjectIdToEntityId(String objectId) {
         // A null or empty object id maps to no entity id rather than to an id with an empty SID.
         if (objectId == null || objectId.isEmpty()) {
            return null;
         }
         return new UserOrGroupIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(UserOrGroupId entityId) {
         if (entityId == null) {
            return null;
         }

         // An instance of another UserOrGroupId implementation is wrapped in a new UserOrGroupIdX
         // so its internal id, the SID, can be read.
         final UserOrGroupIdX idX;
         if (entityId instanceof UserOrGroupIdX) {
            idX = (UserOrGroupIdX) entityId;
         } else {
            idX = new UserOrGroupIdX(entityId);
         }

         return idX.getInternalId();
      }
   }
   
   /**
    * A single instance with no fields, passed to every transform class below.
    */
   public static UserOrGroupIdTransformer TRANSFORMER = new UserOrGroupIdTransformer();
   
   public static class UserOrGroupIdTransform extends ObjectIdToEntityIdTransform<UserOrGroupId> {
      public UserOrGroupIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
   
   public static class UserOrGroupIdSetTransform extends ObjectIdSetToEntityIdSetTransform<UserOrGroupId> {
      public UserOrGroupIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
   
   public static class UserOrGroupIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<UserOrGroupId> {
      public UserOrGroupIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
}
