/*
 * Types the id of a log collector task: the entity type is fixed to LogCollectorTask and the id
 * carries only an internal id string. A shared, stateless transformer turns stored object id
 * strings into these ids and back. The nested transform binds that transformer to one string
 * attribute, so the attribute reads and writes as a LogCollectorTaskId.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.vlsi.binding.vdi.entity.LogCollectorTaskId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

public class LogCollectorTaskIdX extends LocalEntityIdX implements LogCollectorTaskId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "LogCollectorTask";
   }

   public LogCollectorTaskIdX(String internalId) {
      super(internalId);
   }

   public LogCollectorTaskIdX(LogCollectorTaskId id) {
      super(id);
   }

   /**
    * Converts between stored object id strings and LogCollectorTaskId values. A null input gives null in both
    * directions.
    */
   private static class LogCollectorTaskIdTransformer implements EntityIdTransformer<LogCollectorTaskId> {
      @Override
      public LogCollectorTaskIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new LogCollectorTaskIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(LogCollectorTaskId entityId) {
         if (entityId == null) {
            return null;
         }
         // Ids from other implementations are wrapped by the copy constructor so that
         // getInternalId can be read; an instance of this class is used as it is.
         LogCollectorTaskIdX idX = entityId instanceof LogCollectorTaskIdX ? (LogCollectorTaskIdX) entityId : new LogCollectorTaskIdX(entityId);
         return idX.getInternalId();
      }
   }

   /**
    * One stateless instance is shared by every transform built from this class.
    */
   public static final EntityIdTransformer<LogCollectorTaskId> TRANSFORMER = new LogCollectorTaskIdTransformer();

   public static class LogCollectorTaskIdTransform extends ObjectIdToEntityIdTransform<LogCollectorTaskId> {
      public LogCollectorTaskIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
}
