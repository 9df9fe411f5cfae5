// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;

/**
 * A table of pairs between values and stored values that is only read.
 */
public class MapReadOnlyTransform<A, B> extends MapTransform<A, B> {
   public MapReadOnlyTransform(AttrDefn<B> storedAttr) {
      super(storedAttr);
   }

   /** Writing back the value that is read keeps the stored value; any other value is refused. */
   @Override
   protected B update(A value, B storedValue) {
      if (java.util.Objects.equals(get(storedValue), value)) {
         return storedValue;
      }
      throw new UnsupportedOperationException("MapReadOnlyTransform is read-only");
   }
}
