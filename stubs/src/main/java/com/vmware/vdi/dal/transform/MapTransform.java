// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A table of pairs between values (left) and stored values (right).
 */
public class MapTransform<A, B> extends AbstractSingleAttrTransform<A, B> {
   private final List<A> left = new ArrayList<A>();
   private final List<B> right = new ArrayList<B>();

   private final A unmapped;

   public MapTransform(AttrDefn<B> storedAttr) {
      this(storedAttr, null);
   }

   /** unmapped is read for stored values the table does not list. */
   public MapTransform(AttrDefn<B> storedAttr, A unmapped) {
      super(storedAttr);
      this.unmapped = unmapped;
   }

   public void add(A value, B storedValue) {
      left.add(value);
      right.add(storedValue);
   }

   /** The value paired with a stored value (callers also look values up directly). */
   @Override
   public A get(B storedValue) {
      for (int i = 0; i < right.size(); i++) {
         if (Objects.equals(right.get(i), storedValue)) {
            return left.get(i);
         }
      }
      return unmapped;
   }

   @Override
   protected B update(A value, B storedValue) {
      for (int i = 0; i < left.size(); i++) {
         if (Objects.equals(left.get(i), value)) {
            return right.get(i);
         }
      }
      if (value == null) {
         return null;
      }
      throw new IllegalArgumentException("No stored value for " + value);
   }
}
