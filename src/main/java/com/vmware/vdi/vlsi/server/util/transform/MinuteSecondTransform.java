/*
 * Stores a duration in seconds while exposing it in whole minutes of 60 seconds each.
 */
package com.vmware.vdi.vlsi.server.util.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;

/**
 * transform from second to minute
 *
 */
public class MinuteSecondTransform extends AbstractSingleAttrTransform<Integer, Integer> {

   private static final int FACTOR = 60;

   public MinuteSecondTransform(AttrDefn<Integer> storedAttr) {
      super(storedAttr);
   }

   @Override
   protected Integer get(Integer seconds) {
      // Integer division truncates, so 119 seconds reads as 1 minute.
      return (seconds == null) ? null : seconds / FACTOR;
   }

   @Override
   protected Integer update(Integer minutes, Integer storedValue) {
      // 5 minutes store as 300; null stays null.
      return (minutes == null) ? null : minutes * FACTOR;
   }

}
