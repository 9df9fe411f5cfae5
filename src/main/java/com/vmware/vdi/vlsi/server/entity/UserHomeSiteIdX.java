/*
 * Represents a user's home site as a federated entity id of type "UserHomeSite" and supplies a
 * single-attribute transform between a stored string and that id. Reading maps null to null and
 * any other string to a new UserHomeSiteIdX. Writing returns the id's internal id, first copying
 * other UserHomeSiteId implementations into a UserHomeSiteIdX.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserHomeSiteId;

public class UserHomeSiteIdX extends FederatedEntityIdX implements UserHomeSiteId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "UserHomeSite";
   }

   public UserHomeSiteIdX() {
   }

   public UserHomeSiteIdX(String internalId) {
      super(internalId);
   }

   public UserHomeSiteIdX(UserHomeSiteId userHomeSiteId) {
      super(userHomeSiteId);
   }

   static public class UserHomeSiteIdTransform extends AbstractSingleAttrTransform<UserHomeSiteId, String> {

      public UserHomeSiteIdTransform(final AttrDefn<String> objectIdAttr) {
         super(objectIdAttr);
      }

      @Override
      protected UserHomeSiteId get(String objectId) {
         return objectId == null ? null : new UserHomeSiteIdX(objectId);
      }

      @Override
      protected String update(UserHomeSiteId entityId, String storedValue) {
         if (entityId == null) {
            return null;
         }
         UserHomeSiteIdX idX;
         if (entityId instanceof UserHomeSiteIdX) {
            idX = (UserHomeSiteIdX) entityId;
         } else {
            idX = new UserHomeSiteIdX(entityId);
         }
         return idX.getInternalId();
      }
   }
}
