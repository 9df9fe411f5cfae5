/*
 * Stores a duration in minutes while exposing it in whole days of 1440 minutes each.
 */
package com.vmware.vdi.vlsi.server.util.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;

/**
 * transform from day to minute
 *
 */
public class DayMinuteTransform extends AbstractSingleAttrTransform<Integer, Integer> {

   private static final int FACTOR = 24 * 60;

   public DayMinuteTransform(AttrDefn<Integer> storedAttr) {
      super(storedAttr);
   }

   @Override
   protected Integer get(Integer minutes) {
      // Integer division truncates, so 2000 minutes reads back as 1 day.
      return (minutes == null) ? null : minutes / FACTOR;
   }

   @Override
   protected Integer update(Integer day, Integer storedValue) {
      // 2 days store as 2880; above 1,491,308 days the int product overflows.
      return (day == null) ? null : day * FACTOR;
   }

}
