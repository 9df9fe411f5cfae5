// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;

/**
 * A transform of one stored attribute that is only read.
 */
public abstract class AbstractReadOnlySingleAttrTransform<T, S> extends AbstractSingleAttrTransform<T, S> {
   protected AbstractReadOnlySingleAttrTransform(AttrDefn<S> storedAttr) {
      super(storedAttr);
   }

   /** A value set through a read-only transform is not written: the stored attribute keeps its own. */
   @Override
   public void set(DALObjectStore.DALPartialObject po, T value) {
   }
}
