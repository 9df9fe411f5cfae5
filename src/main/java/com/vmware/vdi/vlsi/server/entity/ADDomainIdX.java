/*
 * Wraps an AD domain's stored object id as an ADDomainId with no parent hierarchy. It also
 * supplies a shared transformer and an attribute transform that turn a stored string attribute
 * into this id type and back. Both directions go through getInternalId, so the stored string and
 * the internal id are the same value.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

public class ADDomainIdX extends LocalEntityIdX implements ADDomainId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "ADDomain";
   }

   public ADDomainIdX(String internalId) {
      super(internalId);
   }

   public ADDomainIdX(ADDomainId id) {
      super(id);
   }

   /**
    * Converts between stored object id strings and ADDomainId values. A null input gives null in both
    * directions.
    */
   private static class ADDomainIdTransformer implements EntityIdTransformer<ADDomainId> {
      @Override
      public ADDomainIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new ADDomainIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(ADDomainId entityId) {
         if (entityId == null) {
            return null;
         }
         // An ADDomainId from another implementation is first copied into an ADDomainIdX, so
         // getInternalId can be read from it.
         ADDomainIdX idX = entityId instanceof ADDomainIdX ? (ADDomainIdX) entityId : new ADDomainIdX(entityId);
         return idX.getInternalId();
      }
   }

   /**
    * A single instance with no fields, shared by the nested transform and any other caller.
    */
   public static final EntityIdTransformer<ADDomainId> TRANSFORMER = new ADDomainIdTransformer();

   public static class ADDomainIdTransform extends ObjectIdToEntityIdTransform<ADDomainId> {
      public ADDomainIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
}
