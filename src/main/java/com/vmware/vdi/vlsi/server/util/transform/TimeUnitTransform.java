/*
 * Scales an integer attribute between a finer stored time unit and a coarser exposed unit. Reads
 * divide by the ratio of the two unit factors and writes multiply by it.
 */
package com.vmware.vdi.vlsi.server.util.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;

public class TimeUnitTransform extends AbstractSingleAttrTransform<Integer, Integer> {

   public static enum TimeUnit {
      MILLISECOND(1),
      SECOND(1000 * MILLISECOND.factor),
      MINUTE(60 * SECOND.factor),
      HOUR(60 * MINUTE.factor),
      DAY(24 * HOUR.factor);

      private final int factor;
      private TimeUnit(int factor) { this.factor = factor; }
   }

   private final int divisor;

   public TimeUnitTransform(AttrDefn<Integer> storedAttr, TimeUnit storedUnit, TimeUnit transformedUnit) {
      super(storedAttr);
      // Rejecting a coarser stored unit keeps the divisor at least 1, since integer division of
      // the factors would otherwise give 0.
      if(storedUnit.factor > transformedUnit.factor) {
         throw new IllegalArgumentException("Stored value must be more precise");
      }
      // Example: stored SECOND (1000) and exposed MINUTE (60000) give divisor 60. A stored 150
      // reads as 2 because the division truncates, and an update of 2 stores 120.
      this.divisor = transformedUnit.factor / storedUnit.factor;
   }

   @Override
   protected Integer get(Integer storedValue) {
      return storedValue == null? null: storedValue / divisor;
   }

   @Override
   protected Integer update(Integer value, Integer storedValue) {
      return value == null? null: value * divisor;
   }

}
