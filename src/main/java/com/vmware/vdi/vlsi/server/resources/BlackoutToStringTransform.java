package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm.BlackoutTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class which is used while reading and modifying blackout data. Converts
 * internal String representation of blackout ranges to a list of blackout data.
 */
public class BlackoutToStringTransform extends
      AbstractSingleAttrTransform<List<BlackoutTime>, List<String>> {

   /**
    * setMap and getMap are inverse tables: day names map to 1..7 for Monday..Sunday, and back.
    */
   private static final Map<String, Integer> setMap;
   private static final Map<Integer, String> getMap;

   static {
      setMap = new HashMap<String, Integer>();
      setMap.put("MONDAY", 1);
      setMap.put("TUESDAY", 2);
      setMap.put("WEDNESDAY", 3);
      setMap.put("THURSDAY", 4);
      setMap.put("FRIDAY", 5);
      setMap.put("SATURDAY", 6);
      setMap.put("SUNDAY", 7);
      getMap = new HashMap<Integer, String>();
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

   /**
    * An internal string representation looks like this:
    * 1:12:00;240
    * or
    * 08:00;120
    *
    * where the first number (optional) is the day of week with 1..7
    * corresponding to Mon..Sun. The time after the day is represented
    * as HH:MM. The third value represents the number of minutes for
    * which the blackout exists.
    */
   @Override
   protected List<BlackoutTime> get(List<String> sv) {
      if (sv == null) {
         return null;
      }

      List<BlackoutTime> bt = new ArrayList<BlackoutTime>();
      for (String val : sv) {
         try {
            BlackoutTime t = new BlackoutTime();

            // Format of the string
            // [dow:]HH:mm;duration
            String[] startEnd;
            String timeWindow;
            // The position of the first colon tells the two forms apart. Index 1 means a one-digit
            // day prefix such as "3:08:00;60". Index 2 means a bare "08:00;60" that applies to
            // every day.
            int firstColon = val.indexOf(':');
            // If first string index is 1, then days of week is presented
            if (firstColon == 1) {
               t.days = new String[1];
               t.days[0] = getMap.get(Integer.parseInt(val.substring(0, firstColon)));
               timeWindow = val.substring(firstColon + 1);
            } else if (firstColon == 2) {
               t.days = new String[1];
               t.days[0] = "ALL";
               timeWindow = val;
            } else {
               // Not caught in the above format, ignore it.
               continue;
            }

            startEnd = timeWindow.split(";");
            String[] timestamp = startEnd[0].split(":");

            int startHr = Integer.parseInt(timestamp[0]);
            int startMin = Integer.parseInt(timestamp[1]);
            int duration = Integer.parseInt(startEnd[1]);

            // Minutes past the start hour carry into hours. For "08:30;90", 30+90=120 gives 2
            // hours and 0 minutes, so endTime is "10:00".
            int durationHr = (startMin + duration) / 60;
            int durationMin = (startMin + duration) % 60;

            t.startTime = startEnd[0];
            t.endTime = String.format("%02d", (startHr + durationHr))
                  + ":" + String.format("%02d", durationMin);

            bt.add(t);
         } catch (Exception ignore) {
            // Something has gone wrong with the format of the string.
            // ignore it for now.
         }
      }

      return bt;
   }

   @Override
   protected List<String> update(List<BlackoutTime> nsv, List<String> sv) {
      if (nsv == null) {
         return null;
      }

      // The result is built from nsv alone; the earlier stored list sv is not read.
      List<String> slist = new ArrayList<String>();
      for (BlackoutTime t : nsv) {
         String[] stime = t.startTime.split(":");
         String[] etime = t.endTime.split(":");

         int startHr = Integer.parseInt(stime[0]);
         int startMin = Integer.parseInt(stime[1]);
         int endHr = Integer.parseInt(etime[0]);
         int endMin = Integer.parseInt(etime[1]);

         // Each entry is ":HH:mm;duration" with the day number prepended below, giving e.g.
         // "3:08:00;120".
         StringBuilder sb = new StringBuilder();
         sb.append(':');
         sb.append(String.format("%02d", startHr)).append(':');
         sb.append(String.format("%02d", startMin)).append(';');
         // Duration is end minus start in minutes: 08:00 to 10:30 gives 630 - 480 = 150.
         sb.append((endHr * 60 + endMin) - (startHr * 60 + startMin));
         String entry = sb.toString();

         for (String strday : t.days) {
            // "ALL" expands to seven entries for days 1 to 7, so reading them back yields seven
            // single-day times rather than one ALL entry.
            if (strday.equals("ALL")) {
               for (int day = 1; day <= 7; day++) {
                  slist.add(day + entry);
               }
            } else {
               slist.add(setMap.get(strday) + entry);
            }
         }
      }

      return slist;
   }
}
