// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;

/**
 * One of two attributes, chosen by a flag attribute.
 */
public class IfThenElseTransform<T> extends AbstractReadOnlyMultiAttrTransform<T> {
   private final AttrDefn<Boolean> condition;
   private final AttrDefn<T> thenAttr;
   private final AttrDefn<T> elseAttr;

   public IfThenElseTransform(AttrDefn<Boolean> condition, AttrDefn<T> thenAttr, AttrDefn<T> elseAttr) {
      super(condition, thenAttr, elseAttr);
      this.condition = condition;
      this.thenAttr = thenAttr;
      this.elseAttr = elseAttr;
   }

   @Override
   public T get(DALObjectStore.DALPartialObject po) {
      return Boolean.TRUE.equals(po.get(condition)) ? po.get(thenAttr) : po.get(elseAttr);
   }
}
