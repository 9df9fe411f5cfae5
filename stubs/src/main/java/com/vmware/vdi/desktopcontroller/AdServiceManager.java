// Stand-in for the product's desktop controller (no registry serves it): the desktop controller and its VC servers are hosts; written from its callers.
package com.vmware.vdi.desktopcontroller;

import com.vmware.daas.cloneprep.service.adobject.AdSites;

import java.util.ArrayList;

/** Asks a domain for its sites. No domain controller is reachable from this stand-in. */
public class AdServiceManager {
   private static final AdServiceManager INSTANCE = new AdServiceManager();

   public static AdServiceManager getInstance() {
      return INSTANCE;
   }

   public AdSites getSites(String domainFqdn, String userName, String password) {
      AdSites sites = new AdSites();
      sites.sites = new ArrayList<>();
      return sites;
   }

   /** Whether the domain of the container has the site; unknown sites are not valid. */
   public boolean isValidAdSite(String containerDn, String siteName) {
      return false;
   }
}
