/*
 * Binds one string attribute to one typed id, handing each read and write straight to the given
 * transformer, so null handling belongs to the transformer.
 */
package com.vmware.vdi.vlsi.server.entity.transforms;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;

/**
 * Presents a stored object id string as a typed entity id, using the given transformer both ways.
 *
 * @param <T> the entity id type
 */
public class ObjectIdToEntityIdTransform<T extends EntityId> extends AbstractSingleAttrTransform<T, String> {
   private final EntityIdTransformer<T> transformer;

   public ObjectIdToEntityIdTransform(AttrDefn<String> objectIdAttrDefn, EntityIdTransformer<T> transformer) {
      super(objectIdAttrDefn);
      this.transformer = transformer;
   }

   @Override
   protected T get(String objectId) {
      // With the transformers in this package, a null string reads as null.
      return transformer.fromObjectIdToEntityId(objectId);
   }

   @Override
   protected String update(T entityId, String storedValue) {
      // The stored value is replaced by the transformer's string for the new id.
      return transformer.fromEntityIdtoObjectId(entityId);
   }
}
