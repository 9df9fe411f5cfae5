/*
 * Converts desktop blackout windows between Desktop.BlackoutTime objects and stored strings of the
 * form day:HH:MM;minutes, where day runs from 1 (Monday) to 7 (Sunday) and minutes is the window
 * length. Reading also accepts strings with no day prefix and reports them as day ALL. Writing
 * turns each start and end time into a duration and writes one string per day, expanding ALL into
 * seven strings. setMap and getMap translate day names to numbers and back.
 */
package com.vmware.vdi.vlsi.server.util.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlackoutToStringTransform
   extends AbstractSingleAttrTransform<List<Desktop.BlackoutTime>, List<String>> {

   private static final Map<String, Integer> setMap = new HashMap<String, Integer>();
   static {
      setMap.put("MONDAY", 1);
      setMap.put("TUESDAY", 2);
      setMap.put("WEDNESDAY", 3);
      setMap.put("THURSDAY", 4);
      setMap.put("FRIDAY", 5);
      setMap.put("SATURDAY", 6);
      setMap.put("SUNDAY", 7);
   }
   private static final Map<Integer, String> getMap = new HashMap<Integer, String>();
   static {
      getMap.put(1, "MONDAY");
      getMap.put(2, "TUESDAY");
      getMap.put(3, "WEDNESDAY");
      getMap.put(4, "THURSDAY");
      getMap.put(5, "FRIDAY");
      getMap.put(6, "SATURDAY");
      getMap.put(7, "SUNDAY");
   }

   public BlackoutToStringTransform(AttrDefn<List<String>> storedAttr) {
      super(storedAttr);
   }

   @Override
   protected List<Desktop.BlackoutTime> get(List<String> storedValue) {
      if (storedValue == null) {
         return null;
      }
      List<Desktop.BlackoutTime> times = new ArrayList<Desktop.BlackoutTime>();
      for (String val : storedValue) {
         try {
            Desktop.BlackoutTime time = new Desktop.BlackoutTime();
            String hrMin;
            int firstColon = val.indexOf(':');
            // The position of the first colon picks the form. At index 1 there is a one-digit day
            // prefix. At index 2 the string starts with the hour and applies to all days. Any
            // other position is skipped.
            if (firstColon == 1) {
               time.days = new String[1];
               // A day number outside 1 to 7 is not in getMap and yields a null day name.
               time.days[0] = getMap.get(Integer.parseInt(val.substring(0, firstColon)));
               hrMin = val.substring(firstColon + 1);
            }
            else if (firstColon == 2) {
               time.days = new String[1];
               time.days[0] = "ALL";
               hrMin = val;
            }
            else {
               continue;
            }
            String[] startEnd = hrMin.split(";");
            String[] fromTime = startEnd[0].split(":");
            int fromHour = Integer.parseInt(fromTime[0]);
            int fromMin = Integer.parseInt(fromTime[1]);
            int duration = Integer.parseInt(startEnd[1]);
            // Example: "3:09:30;90" gives start 09:30 and 30+90=120 minutes, so 2 hours carry and
            // the end minute is 0, ending at 11:00 on WEDNESDAY. The hour is not wrapped, so
            // "23:30;60" ends at 24:30.
            int durationHour = (fromMin + duration) / 60;
            int endMin = (fromMin + duration) % 60;
            time.startTime = startEnd[0];
            time.endTime = String.format("%02d", fromHour + durationHour) + ":"
                          + String.format("%02d", endMin);
            times.add(time);
         }
         catch (Exception ignore) {
            // If an exception happens we just skip this time and try to parse others.
         }
      }
      return times;
   }

   @Override
   protected List<String> update(List<Desktop.BlackoutTime> newValue, List<String> storedValue) {
      if (newValue == null) {
         return null;
      }
      List<String> times = new ArrayList<String>();
      for (Desktop.BlackoutTime time : newValue) {
         String[] fromTime = time.startTime.split(":");
         String[] toTime = time.endTime.split(":");
         int fromHour = Integer.parseInt(fromTime[0]);
         int fromMin = Integer.parseInt(fromTime[1]);
         int toHour = Integer.parseInt(toTime[0]);
         int toMin = Integer.parseInt(toTime[1]);
         // The stored duration is the end minus the start in minutes. For example, 09:30 to 11:00
         // gives 660-570=90, producing ":09:30;90" before the day number is prefixed.
         String timeStr = new StringBuilder()
                                             .append(':')
                                             .append(String.format("%02d",fromHour))
                                             .append(':')
                                             .append(String.format("%02d",fromMin))
                                             .append(';')
                                             .append(toHour*60+toMin - fromHour*60 -fromMin)
                                             .toString();
         for (String day : time.days) {
            // ALL is written as seven separate numbered entries, not as the dayless form that get
            // also reads.
            if (day.equals("ALL")) {
               for (int i = 1; i <= 7; i++) {
                  times.add(i+timeStr);
               }
            }
            else {
              times.add(setMap.get(day)+timeStr);
            }
         }
      }
      return times;
   }

}
