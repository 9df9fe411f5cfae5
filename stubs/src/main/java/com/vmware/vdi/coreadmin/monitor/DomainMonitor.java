// Stand-in for the product's health monitor (no registry serves it): the monitored servers are hosts; written from its callers.
package com.vmware.vdi.coreadmin.monitor;

public class DomainMonitor {

   public enum TrackerAttributes {
      ATTR_DOMAIN_CONTACTABLE, ATTR_DOMAIN_CSGUID, ATTR_DOMAIN_DNS, ATTR_DOMAIN_ISNT4, ATTR_DOMAIN_NAME,
      ATTR_DOMAIN_STATE, ATTR_DOMAIN_TRUSTTYPE;
   }
}
