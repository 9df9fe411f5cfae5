// Stand-in for the product's database access library (no registry serves it): columns of the timing profiler table.
package com.vmware.vdi.dbwrapper;

public enum TimingProfilerTableEnum {
   EVENT_ID("EventID"), EVENT_TYPE("EventType"), PROPTERIES("Properties"), SESSION_ID("SessionId"),
   TIME("Time"), TIMING_PROFILER_TREE("TimingProfilerTree"), USER_SID("UserSID");

   private final String column;

   TimingProfilerTableEnum(String column) {
      this.column = column;
   }

   public String value() {
      return column;
   }
}
