/*
 * Exposes a stored millisecond timestamp as a Calendar, delegating the read to Util.toCalendar and
 * writing back getTimeInMillis.
 */
package com.vmware.vdi.vlsi.server.util.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.vlsi.server.util.Util;

import java.util.Calendar;

/**
 * transform from long integer to Calendar
 *
 */
public class CalendarTransform extends AbstractSingleAttrTransform<Calendar, Long> {

   public CalendarTransform(AttrDefn<Long> storedAttr) {
      super(storedAttr);
   }

   @Override
   protected Calendar get(Long storedValue) {
      return Util.toCalendar(storedValue);
   }

   @Override
   protected Long update(Calendar newValue, Long storedValue) {
      // A null Calendar clears the stored value instead of being converted.
      if (newValue == null) {
         return null;
      }
      return newValue.getTimeInMillis();
   }

}
