// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrTransform;
import com.vmware.vdi.dal.DALObjectStore;

import java.util.Arrays;
import java.util.Collection;

/**
 * A transform over the attributes it is built on; read-only unless set is overridden.
 */
public abstract class AbstractTransform<T> implements AttrTransform<T> {
   private final Collection<AttrDefn<?>> attrDefns;

   protected AbstractTransform(AttrDefn<?>... attrDefns) {
      this.attrDefns = Arrays.asList(attrDefns);
   }

   @Override
   public Collection<AttrDefn<?>> getAttrDefns() {
      return attrDefns;
   }

   @Override
   public abstract T get(DALObjectStore.DALPartialObject po);

   @Override
   public void set(DALObjectStore.DALPartialObject po, T value) {
      throw new UnsupportedOperationException(getClass().getSimpleName() + " is read-only");
   }
}
