/*
 * GSSAPI authenticator entity id, with a transformer and three attribute transforms converting
 * between stored object ids and ids. Unlike the desktop and farm ids, the internal id is kept
 * exactly as given, without lowercasing, so object ids that differ only in case give distinct ids.
 * A null object id maps to a null id and back.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.entity.GSSAPIAuthenticatorId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class GSSAPIAuthenticatorIdX extends LocalEntityIdX implements GSSAPIAuthenticatorId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "GSSAPIAuthenticator";
   }

   public GSSAPIAuthenticatorIdX() {
   }

   public GSSAPIAuthenticatorIdX(String internalId) {
      super(internalId);
   }

   public GSSAPIAuthenticatorIdX(GSSAPIAuthenticatorId id) {
      super(id);
   }

   private static class GSSAPIAuthenticatorIdTransformer implements EntityIdTransformer<GSSAPIAuthenticatorId> {
      @Override
      public GSSAPIAuthenticatorIdX fromObjectIdToEntityId(String objectId) {
         // Null is passed through rather than wrapped, so an absent attribute reads as no
         // authenticator.
         return objectId == null ? null : new GSSAPIAuthenticatorIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(GSSAPIAuthenticatorId entityId) {
         if (entityId == null) {
            return null;
         }
         GSSAPIAuthenticatorIdX idX;
         if (entityId instanceof GSSAPIAuthenticatorIdX) {
            idX = (GSSAPIAuthenticatorIdX)entityId;
         } else {
            // Other GSSAPIAuthenticatorId implementations are wrapped through the id constructor
            // before the internal id is read.
            idX = new GSSAPIAuthenticatorIdX(entityId);
         }
         return idX.getInternalId();
      }
   }

   /**
    * Public, and shared by the single, Set and ChangeTrackingSet transforms below, which differ
    * only in the shape of the stored attribute.
    */
   public static EntityIdTransformer<GSSAPIAuthenticatorId> TRANSFORMER = new GSSAPIAuthenticatorIdTransformer();

   public static class GSSAPIAuthenticatorIdTransform extends ObjectIdToEntityIdTransform<GSSAPIAuthenticatorId> {
      public GSSAPIAuthenticatorIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }

   public static class GSSAPIAuthenticatorIdSetTransform extends
         ObjectIdSetToEntityIdSetTransform<GSSAPIAuthenticatorId> {
      public GSSAPIAuthenticatorIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }

   public static class GSSAPIAuthenticatorIdCTSetTransform extends
         ObjectIdCTSetToEntityIdCTSetTransform<GSSAPIAuthenticatorId> {
      public GSSAPIAuthenticatorIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }

}
