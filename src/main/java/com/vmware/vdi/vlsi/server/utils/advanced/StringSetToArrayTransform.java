/*
 * Lets a Set<String> attribute be read and written as a String[], mapping null to null in both
 * directions.
 */
package com.vmware.vdi.vlsi.server.utils.advanced;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.vlsi.server.util.Util;

import java.util.Set;

/**
 * Transform that converts between a Set<String> attribute and a String[].
 */
class StringSetToArrayTransform
      extends AbstractSingleAttrTransform<String[], Set<String>> {

   public StringSetToArrayTransform(AttrDefn<Set<String>> set) {
      super(set);
   }

   @Override
   protected String[] get(Set<String> set) {
      if (set == null) {
         return null;
      }
      // Array order follows the set's iteration order.
      return set.toArray(new String[set.size()]);
   }

   @Override
   protected Set<String> update(String[] array, Set<String> originalSet) {
      if (array == null) {
         return null;
      }
      // The original set is ignored; the array fully replaces it.
      return Util.asSet(array);
   }

}
