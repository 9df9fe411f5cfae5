/*
 * Types the id of a RADIUS authenticator, which carries only an internal id under the fixed type
 * RADIUSAuthenticator. A shared, stateless transformer maps stored strings to these ids and back,
 * and the nested transform binds it to one string attribute.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.vlsi.binding.vdi.entity.RADIUSAuthenticatorId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

public class RADIUSAuthenticatorIdX extends LocalEntityIdX implements RADIUSAuthenticatorId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "RADIUSAuthenticator";
   }

   /**
    * Gives no internal id; what the id then holds is left to the superclass's no-argument
    * constructor.
    */
   public RADIUSAuthenticatorIdX() {
   }

   public RADIUSAuthenticatorIdX(String internalId) {
      super(internalId);
   }

   public RADIUSAuthenticatorIdX(RADIUSAuthenticatorId id) {
      super(id);
   }

   /**
    * Converts between stored object id strings and RADIUSAuthenticatorId values. A null input gives null in both
    * directions.
    */
   private static class RADIUSAuthenticatorIdTransformer implements EntityIdTransformer<RADIUSAuthenticatorId> {
      @Override
      public RADIUSAuthenticatorIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new RADIUSAuthenticatorIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(RADIUSAuthenticatorId entityId) {
         if (entityId == null) {
            return null;
         }
         // Instances of this class are used directly; other implementations are wrapped by the
         // copy constructor to reach the internal id.
         RADIUSAuthenticatorIdX idX = entityId instanceof RADIUSAuthenticatorIdX ? (RADIUSAuthenticatorIdX) entityId : new RADIUSAuthenticatorIdX(entityId);
         return idX.getInternalId();
      }
   }

   /**
    * One instance serves every transform built from this class.
    */
   public static final EntityIdTransformer<RADIUSAuthenticatorId> TRANSFORMER = new RADIUSAuthenticatorIdTransformer();

   public static class RADIUSAuthenticatorIdTransform extends ObjectIdToEntityIdTransform<RADIUSAuthenticatorId> {
      public RADIUSAuthenticatorIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
}
