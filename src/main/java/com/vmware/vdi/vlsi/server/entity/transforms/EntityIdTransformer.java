/*
 * Defines the two-way mapping between a stored string and a typed id that all entity id transforms
 * delegate to.
 */
package com.vmware.vdi.vlsi.server.entity.transforms;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;

/**
 * Converts between the object id string kept in the directory and the typed entity id.
 *
 * @param <T> the entity id type
 */
public interface EntityIdTransformer<T extends EntityId> {
   T fromObjectIdToEntityId(String objectId);

   String fromEntityIdtoObjectId(T entityId);
}
