// Stand-in for the product's health monitor (no registry serves it): the monitored servers are hosts; written from its callers.
package com.vmware.vdi.coreadmin.monitor;

import com.vmware.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.vmware.vdi.common.winauth.WinAuthUtils;
import com.vmware.vdi.tracker.TrackerManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class DomainMonitor {

   public enum TrackerAttributes {
      ATTR_DOMAIN_CONTACTABLE, ATTR_DOMAIN_CSGUID, ATTR_DOMAIN_DNS, ATTR_DOMAIN_ISNT4, ATTR_DOMAIN_NAME,
      ATTR_DOMAIN_STATE, ATTR_DOMAIN_TRUSTTYPE;
   }

   /**
    * The domain monitor of this connection server: each time the tracker DomainHealth is read,
    * publishes there, as "<this server>|<DNS name>", each domain this server knows and how it is
    * trusted; the domain sign-in stand-in answers for each, so each is OK.
    */
   public static void start() {
      TrackerManager.getInstance().publish(tracker -> tracker.equals("DomainHealth") ? health() : null);
   }

   private static Map<String, Map<String, ?>> health() {
      Map<String, Map<String, ?>> objects = new LinkedHashMap<>();
      for (com.vmware.vdi.adamwrapper.ad.DomainInfo domain : DirectoryQueryManager.Factory.getInstance()
            .getKnownDomains()) {
         boolean trusted = domain.getDomainType() != com.vmware.vdi.adamwrapper.ad.DomainInfo.DomainType.NoTrust;
         objects.put(WinAuthUtils.getNetBIOSComputerName() + "|" + domain.getDnsName(), TrackerManager.attributes(
               TrackerAttributes.ATTR_DOMAIN_NAME, domain.getNetBiosName(), TrackerAttributes.ATTR_DOMAIN_DNS,
               domain.getDnsName(), TrackerAttributes.ATTR_DOMAIN_STATE, DomainInfo.DomainState.OK,
               TrackerAttributes.ATTR_DOMAIN_TRUSTTYPE,
               trusted ? DomainInfo.DomainTrust.TWOWAYFOREST : DomainInfo.DomainTrust.NOTRUST,
               TrackerAttributes.ATTR_DOMAIN_ISNT4, false, "HEALTH_LAST_UPDATE_TIME", System.currentTimeMillis()));
      }
      return objects;
   }
}
