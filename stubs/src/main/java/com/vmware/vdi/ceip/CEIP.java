// Stand-in for the product's usage data (CEIP) service (no registry serves it): CEIP is a host; written from its callers.
package com.vmware.vdi.ceip;

import com.vmware.vdi.ceip.perf.CountPerf;

/** The usage counters of this server. */
public class CEIP {
   private static final CountPerf<String> VIEW_API = new CountPerf<>();
   private static final CountPerf<String> VAC_LOGIN = new CountPerf<>();

   public static CountPerf<String> getViewAPIPerf() {
      return VIEW_API;
   }

   public static CountPerf<String> getVACLoginPerf() {
      return VAC_LOGIN;
   }
}
