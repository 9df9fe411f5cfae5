// Stand-in for the product's usage data (CEIP) service (no registry serves it): CEIP is a host; written from its callers.
package com.vmware.vdi.ceip.collector;

import com.vmware.vdi.ceip.IRecordList;

/** Gathers the operational data of the pod; the stand-in has none to report. */
public class VACOperationalDataCollector {

   public static IRecordList collect() {
      return new IRecordList() { };
   }
}
