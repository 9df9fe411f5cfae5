// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;

/**
 * A transform of one stored attribute that is only read.
 */
public abstract class AbstractReadOnlySingleAttrTransform<T, S> extends AbstractSingleAttrTransform<T, S> {
   protected AbstractReadOnlySingleAttrTransform(AttrDefn<S> storedAttr) {
      super(storedAttr);
   }
}
