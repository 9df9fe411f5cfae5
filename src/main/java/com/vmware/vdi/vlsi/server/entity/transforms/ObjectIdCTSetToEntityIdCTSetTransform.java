/*
 * Adapts a stored change-tracking set of object id strings to a change-tracking set of typed ids,
 * converting each element with the given transformer. get builds the typed set for reads and
 * update builds the string set for writes. Each returns a fresh HashChangeTrackingSet rather than
 * editing the one passed in.
 */
package com.vmware.vdi.vlsi.server.entity.transforms;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;

/**
 * Presents a stored change-tracking set of object id strings as a change-tracking set of typed
 * entity ids. A null set stays null.
 *
 * @param <T> the entity id type
 */
public class ObjectIdCTSetToEntityIdCTSetTransform<T extends EntityId>
      extends AbstractSingleAttrTransform<ChangeTrackingSet<T>, ChangeTrackingSet<String>> {
   private final EntityIdTransformer<T> transformer;

   public ObjectIdCTSetToEntityIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn,
                                                EntityIdTransformer<T> transformer) {
      super(objectIdAttrDefn);
      this.transformer = transformer;
   }

   @Override
   protected ChangeTrackingSet<T> get(ChangeTrackingSet<String> objectIds) {
      if (objectIds == null) {
         return null;
      }
      // A new set is returned, so changes made to it do not reach objectIds.
      ChangeTrackingSet<T> entityIds = new HashChangeTrackingSet<T>();
      for (String objectId : objectIds) {
         entityIds.add(transformer.fromObjectIdToEntityId(objectId));
      }
      return entityIds;
   }

   @Override
   protected ChangeTrackingSet<String> update(ChangeTrackingSet<T> entityIds,
                                              ChangeTrackingSet<String> storedValue) {
      if (entityIds == null) {
         return null;
      }
      ChangeTrackingSet<String> objectIds = new HashChangeTrackingSet<String>();
      for (T entityId : entityIds) {
         // The transformers in this package map a null id to a null string, which is added as
         // such.
         objectIds.add(transformer.fromEntityIdtoObjectId(entityId));
      }
      return objectIds;
   }
}
