/*
 * Represents an instant clone engine domain administrator's id as a flat internal id and converts
 * it to and from the object id string stored for it. The private transformer does both conversions
 * and passes null through, and TRANSFORMER holds its single shared instance. The nested transform
 * binds that instance to one string attribute, so code that reads or writes the attribute works
 * with InstantCloneEngineDomainAdministratorId values.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

public class InstantCloneEngineDomainAdministratorIdX extends LocalEntityIdX implements InstantCloneEngineDomainAdministratorId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "InstantCloneEngineDomainAdministrator";
   }

   /**
    * A constructor with no arguments; the other two take an internal id string or copy an existing
    * id.
    */
   public InstantCloneEngineDomainAdministratorIdX() {
   }

   public InstantCloneEngineDomainAdministratorIdX(String internalId) {
      super(internalId);
   }

   public InstantCloneEngineDomainAdministratorIdX(InstantCloneEngineDomainAdministratorId id) {
      super(id);
   }

   /**
    * Converts between stored object id strings and InstantCloneEngineDomainAdministratorId values. A null input gives null in both
    * directions.
    */
   private static class InstantCloneEngineDomainAdministratorIdTransformer implements EntityIdTransformer<InstantCloneEngineDomainAdministratorId> {
      @Override
      public InstantCloneEngineDomainAdministratorIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new InstantCloneEngineDomainAdministratorIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(InstantCloneEngineDomainAdministratorId entityId) {
         if (entityId == null) {
            return null;
         }
         // An id of another implementation is copied into this class so getInternalId can be
         // called; in the round trip, the stored string equals that internal id.
         InstantCloneEngineDomainAdministratorIdX idX = entityId instanceof InstantCloneEngineDomainAdministratorIdX ? (InstantCloneEngineDomainAdministratorIdX) entityId : new InstantCloneEngineDomainAdministratorIdX(entityId);
         return idX.getInternalId();
      }
   }

   public static final EntityIdTransformer<InstantCloneEngineDomainAdministratorId> TRANSFORMER = new InstantCloneEngineDomainAdministratorIdTransformer();

   public static class InstantCloneEngineDomainAdministratorIdTransform extends ObjectIdToEntityIdTransform<InstantCloneEngineDomainAdministratorId> {
      public InstantCloneEngineDomainAdministratorIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
}
