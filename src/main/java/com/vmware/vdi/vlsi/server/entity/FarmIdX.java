/*
 * Farm entity id whose internal id is lowercased, with a single-attribute transform that reads a
 * stored object id into a FarmId and writes the id's internal id back. Null maps to null in both
 * directions.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;

public class FarmIdX extends LocalEntityIdX implements FarmId {
   public static final String FARM = "Farm";
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return FARM;
   }

   public FarmIdX() {

   }

   public FarmIdX(String internalId) {
      // Example: "Farm-A" is stored as "farm-a"; a null argument throws.
      super(internalId.toLowerCase());
   }

   public FarmIdX(FarmId id) {
      super(id);
   }

   public static class FarmIdTransform extends AbstractSingleAttrTransform<FarmId, String> {
      public FarmIdTransform(AttrDefn<String> objectIdAttr) {
         super(objectIdAttr);
      }

      @Override
      protected FarmId get(String objectId) {
         return objectId == null ? null : new FarmIdX(objectId);
      }

      @Override
      protected String update(FarmId entityId, String storedValue) {
         // The previously stored value is not consulted; the result depends only on the new id.
         if (entityId == null) {
            return null;
         }
         FarmIdX idX;
         if (entityId instanceof FarmIdX) {
            idX = (FarmIdX)entityId;
         } else {
            idX = new FarmIdX(entityId);
         }
         return idX.getInternalId();
      }
   }
}
