/*
 * Adapts a stored set of object id strings to a set of typed ids and back, converting each element
 * with the given transformer. Both directions build a new HashSet, so the caller's set is never
 * modified and the result does not track it.
 */
package com.vmware.vdi.vlsi.server.entity.transforms;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;

import java.util.HashSet;
import java.util.Set;

/**
 * Presents a stored set of object id strings as a set of typed entity ids. A null set stays null.
 *
 * @param <T> the entity id type
 */
public class ObjectIdSetToEntityIdSetTransform<T extends EntityId>
      extends AbstractSingleAttrTransform<Set<T>, Set<String>> {
   private final EntityIdTransformer<T> transformer;

   public ObjectIdSetToEntityIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn,
                                            EntityIdTransformer<T> transformer) {
      super(objectIdAttrDefn);
      this.transformer = transformer;
   }

   @Override
   protected Set<T> get(Set<String> objectIds) {
      if (objectIds == null) {
         return null;
      }
      // A HashSet keeps one copy of ids that are equal, so two stored strings naming the same id
      // give one element.
      Set<T> entityIds = new HashSet<T>();
      for (String objectId : objectIds) {
         entityIds.add(transformer.fromObjectIdToEntityId(objectId));
      }
      return entityIds;
   }

   @Override
   protected Set<String> update(Set<T> entityIds, Set<String> storedValue) {
      if (entityIds == null) {
         return null;
      }
      Set<String> objectIds = new HashSet<String>();
      for (T entityId : entityIds) {
         objectIds.add(transformer.fromEntityIdtoObjectId(entityId));
      }
      return objectIds;
   }
}
