// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;

/**
 * A transform of one stored attribute: get converts the stored value, update gives the stored
 * value for a new value.
 */
public abstract class AbstractSingleAttrTransform<T, S> extends AbstractTransform<T> {
   protected final AttrDefn<S> storedAttr;

   protected AbstractSingleAttrTransform(AttrDefn<S> storedAttr) {
      super(storedAttr);
      this.storedAttr = storedAttr;
   }

   @Override
   public T get(DALObjectStore.DALPartialObject po) {
      return get(po.get(storedAttr));
   }

   @Override
   public void set(DALObjectStore.DALPartialObject po, T value) {
      po.set(storedAttr, update(value, po.get(storedAttr)));
   }

   protected abstract T get(S storedValue);

   protected S update(T value, S storedValue) {
      throw new UnsupportedOperationException(getClass().getSimpleName() + " is read-only");
   }
}
