/*
 * Scales an integer between a finer stored time unit and a coarser exposed unit by one fixed
 * divisor, dividing on read and multiplying on write.
 */
package com.solbevo.vdi.vlsi.server.util.transform;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.transform.AbstractSingleAttrTransform;

/**
 * Transform to convert between different time units.
 */
public class TimeUnitTransform extends AbstractSingleAttrTransform<Integer, Integer> {
   /**
    * Each factor is its unit in milliseconds, built from the constant before it, e.g. MINUTE is 60
    * * 1000 = 60000.
    */
   public enum TimeUnit {
      MILLISECOND(1),
      SECOND(1000 * MILLISECOND.factor),
      MINUTE(60 * SECOND.factor),
      HOUR(60 * MINUTE.factor),
      DAY(24 * HOUR.factor);

      private final int factor;

      private TimeUnit(final int factor) {
         this.factor = factor;
      }
   }

   private final int divisor;

   public TimeUnitTransform(final AttrDefn<Integer> storedAttr, final TimeUnit storedUnit, final TimeUnit transformedUnit) {
      super(storedAttr);
      if (storedUnit.factor > transformedUnit.factor) {
         throw new IllegalArgumentException("Stored value must be more precise");
      }
      // E.g. stored SECOND and exposed HOUR give 3600000 / 1000 = 3600; the check above keeps the
      // divisor at 1 or more.
      divisor = transformedUnit.factor / storedUnit.factor;
   }

   @Override
   protected Integer get(final Integer storedValue) {
      if (storedValue == null) {
         return null;
      }
      // Integer division drops the remainder, e.g. 5400 stored seconds read as 1 hour.
      return storedValue / divisor;
   }

   @Override
   protected Integer update(final Integer newValue, final Integer storedValue) {
      return newValue == null ? null : newValue * divisor;
   }
}
