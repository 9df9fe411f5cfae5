// Stand-in for the product's health monitor (no registry serves it): the monitored servers are hosts; written from its callers.
package com.vmware.vdi.coreadmin.monitor;

public class PodMonitor {

   public enum TrackerAttributes {
      ATTR_ENDPOINT_STATE, ATTR_ID, ATTR_POD_ID, ATTR_POD_ROUND_TRIP_TIME;
   }
}
