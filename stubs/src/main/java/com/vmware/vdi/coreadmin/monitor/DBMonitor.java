// Stand-in for the product's health monitor (no registry serves it): the monitored servers are hosts; written from its callers.
package com.vmware.vdi.coreadmin.monitor;

public class DBMonitor {

   public enum TrackerAttributes {
      ATTR_DBNAME, ATTR_ERROR, ATTR_PORT, ATTR_SERVER, ATTR_SERVERTYPE, ATTR_STATE, ATTR_TABLE_PREFIX,
      ATTR_USERNAME;
   }
   public enum TrackerObjects {
      EVENTS_DATABASE;
   }
}
