// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;

/**
 * A value computed from several attributes, only read: writing a whole data object passes over it,
 * and the callers write the attributes it is computed from.
 */
public abstract class AbstractReadOnlyMultiAttrTransform<T> extends AbstractTransform<T> {
   protected AbstractReadOnlyMultiAttrTransform(AttrDefn<?>... attrDefns) {
      super(attrDefns);
   }

   @Override
   public void set(DALObjectStore.DALPartialObject po, T value) {
   }
}
