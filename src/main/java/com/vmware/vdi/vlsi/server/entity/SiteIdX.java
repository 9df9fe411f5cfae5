/*
 * Represents a site identifier as a federated entity id of type "Site" and translates between the
 * string object ids held in stored attributes and SiteId values. The private transformer maps a
 * null string to null and any other string to a new SiteIdX. In the reverse direction it accepts
 * any SiteId and returns its internal id, first copying it into a SiteIdX when the caller used
 * another implementation. A single transformer instance is shared by the three nested transforms,
 * which bind it to single-value, set and change-tracking-set attribute definitions.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.entity.SiteId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class SiteIdX extends FederatedEntityIdX implements SiteId {
   private static final long serialVersionUID = 1L;

   /**
    * Constant type name that distinguishes site ids from the other id classes.
    */
   @Override
   protected String getEntityType() {
      return "Site";
   }

   public SiteIdX() {
   }

   public SiteIdX(String internalId) {
      super(internalId);
   }

   public SiteIdX(SiteId siteId) {
      super(siteId);
   }

   /**
    * Stateless, which is why one instance, TRANSFORMER, is reused by all three nested transforms.
    */
   private static class SiteIdTransformer implements EntityIdTransformer<SiteId> {
      @Override
      public SiteIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new SiteIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(SiteId entityId) {
         if (entityId == null) {
            return null;
         }
        SiteIdX idX;
        // A non-SiteIdX implementation goes through the SiteId copy constructor so that its
        // internal id is reachable; a SiteIdX needs no copy.
        if (entityId instanceof SiteIdX) {
            idX = (SiteIdX) entityId;
         } else {
            idX = new SiteIdX(entityId);
         }
         return idX.getInternalId();
      }
   }

   /**
    * Shared transformer passed to each nested transform below.
    */
   public static EntityIdTransformer<SiteId> TRANSFORMER = new SiteIdTransformer();

   /**
    * Binds the transformer to a single string attribute.
    */
   static public class SiteIdTransform extends ObjectIdToEntityIdTransform<SiteId> {
      public SiteIdTransform(final AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }

   static public class SiteIdSetTransform extends ObjectIdSetToEntityIdSetTransform<SiteId> {
      public SiteIdSetTransform(final AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }

   /**
    * Like SiteIdSetTransform, but for attributes stored as ChangeTrackingSet.
    */
   static public class SiteIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<SiteId> {
      public SiteIdCTSetTransform(
         final AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
}
