/*
 * Types the id of a SAML authenticator, which holds only an internal id under the fixed type
 * SAMLAuthenticator. A shared, stateless transformer maps stored object id strings to these ids
 * and back. The two nested transforms bind it to a single string attribute and to a set-valued
 * one, the latter converting element by element.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class SAMLAuthenticatorIdX extends LocalEntityIdX implements SAMLAuthenticatorId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "SAMLAuthenticator";
   }

   /**
    * No internal id is supplied here; the result depends on the superclass's no-argument
    * constructor.
    */
   public SAMLAuthenticatorIdX() {
   }

   public SAMLAuthenticatorIdX(String internalId) {
      super(internalId);
   }

   public SAMLAuthenticatorIdX(SAMLAuthenticatorId id) {
      super(id);
   }

   /**
    * Converts between stored object id strings and SAMLAuthenticatorId values. A null input gives null in both
    * directions.
    */
   private static class SAMLAuthenticatorIdTransformer implements EntityIdTransformer<SAMLAuthenticatorId> {
      @Override
      public SAMLAuthenticatorIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new SAMLAuthenticatorIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(SAMLAuthenticatorId entityId) {
         if (entityId == null) {
            return null;
         }
         // Foreign implementations are copied into this class so that getInternalId can be read;
         // instances of this class are used directly.
         SAMLAuthenticatorIdX idX = entityId instanceof SAMLAuthenticatorIdX ? (SAMLAuthenticatorIdX) entityId : new SAMLAuthenticatorIdX(entityId);
         return idX.getInternalId();
      }
   }

   /**
    * Both nested transforms share this one stateless instance.
    */
   public static final EntityIdTransformer<SAMLAuthenticatorId> TRANSFORMER = new SAMLAuthenticatorIdTransformer();

   public static class SAMLAuthenticatorIdTransform extends ObjectIdToEntityIdTransform<SAMLAuthenticatorId> {
      public SAMLAuthenticatorIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }

   public static class SAMLAuthenticatorIdSetTransform extends ObjectIdSetToEntityIdSetTransform<SAMLAuthenticatorId> {
      /**
       * Use this for attributes whose stored value is a set of strings; the single-valued form
       * above takes one string.
       */
      public SAMLAuthenticatorIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
}
