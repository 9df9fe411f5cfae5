// Stand-in for the product's desktop controller (no registry serves it): the desktop controller and its VC servers are hosts; written from its callers.
package com.vmware.vdi.desktopcontroller;

import com.vmware.vdi.adamwrapper.objects.DesktopPool.NgvcOperation.NgvcRecurringMaintenancePeriod;

import java.util.Calendar;

public class NgvcHelper {

   /**
    * The first maintenance time at hours:minutes on or after the effective date. Daily maintenance
    * runs every "every" days; weekly on day of week "start" (1 = Sunday); monthly on day of
    * month "start", every "every" months.
    */
   public static Calendar determineNextRecurringMaintenanceTime(int hours, int minutes,
         NgvcRecurringMaintenancePeriod period, int start, int every, Calendar effectiveDate) {
      Calendar next = (Calendar) effectiveDate.clone();
      next.set(Calendar.HOUR_OF_DAY, hours);
      next.set(Calendar.MINUTE, minutes);
      next.set(Calendar.SECOND, 0);
      next.set(Calendar.MILLISECOND, 0);
      switch (period) {
         case WEEKLY:
            while (next.get(Calendar.DAY_OF_WEEK) != start || next.before(effectiveDate)) {
               next.add(Calendar.DAY_OF_MONTH, 1);
            }
            break;
         case MONTHLY:
            next.set(Calendar.DAY_OF_MONTH, Math.min(start, next.getActualMaximum(Calendar.DAY_OF_MONTH)));
            while (next.before(effectiveDate)) {
               next.add(Calendar.MONTH, Math.max(every, 1));
               next.set(Calendar.DAY_OF_MONTH, Math.min(start, next.getActualMaximum(Calendar.DAY_OF_MONTH)));
            }
            break;
         default:
            while (next.before(effectiveDate)) {
               next.add(Calendar.DAY_OF_MONTH, Math.max(every, 1));
            }
      }
      return next;
   }
}
