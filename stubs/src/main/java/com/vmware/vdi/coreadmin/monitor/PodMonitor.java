// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.coreadmin.monitor;

public class PodMonitor {

   public enum TrackerAttributes {
      ATTR_ENDPOINT_STATE, ATTR_ID, ATTR_POD_ID, ATTR_POD_ROUND_TRIP_TIME;
   }
}
