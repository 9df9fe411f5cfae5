/*
 * Stores the inverse of the exposed flag: reading and writing both negate, so stored true appears
 * as false and writing true stores false, while null passes through unchanged.
 */
package com.vmware.vdi.vlsi.server.util.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;

/**
 * negate boolean value.
 */
public class NegateBooleanTransform extends AbstractSingleAttrTransform<Boolean, Boolean> {

   public NegateBooleanTransform(AttrDefn<Boolean> storedAttr) {
      super(storedAttr);
   }

   @Override
   protected Boolean get(Boolean val) {
      return (val == null) ? null : !val;
   }

   @Override
   protected Boolean update(Boolean val, Boolean storedValue) {
      return (val == null) ? null : !val;
   }

}
