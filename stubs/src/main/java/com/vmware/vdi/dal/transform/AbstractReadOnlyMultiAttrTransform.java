// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;

/**
 * A value computed from several attributes, only read.
 */
public abstract class AbstractReadOnlyMultiAttrTransform<T> extends AbstractTransform<T> {
   protected AbstractReadOnlyMultiAttrTransform(AttrDefn<?>... attrDefns) {
      super(attrDefns);
   }
}
