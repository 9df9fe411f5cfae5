// Stand-in for the product's desktop tracker (no registry serves it): a cache of what the pod's agents report; written from its callers.
package com.vmware.vdi.desktoptracker;

import com.vmware.vdi.commonobjects.Icon;
import com.vmware.vdi.commonobjects.InstalledApplication;
import com.vmware.vdi.sessionclientapi.ApplicationDiscovery;
import com.vmware.vdi.sessionclientapi.ApplicationDiscoveryException;
import com.vmware.vdi.sessionclientapi.NoServersAvailableException;

import java.util.List;
import java.util.Map;

/**
 * Asks the servers of a farm or pool which applications they have. The servers' agents are hosts
 * that do not run beside this stand-in, so no server is available.
 */
public class ApplicationDiscoverySupport {
   private static final ApplicationDiscoverySupport INSTANCE = new ApplicationDiscoverySupport();

   public static ApplicationDiscoverySupport getInstance() {
      return INSTANCE;
   }

   public List<InstalledApplication> listApplicationsOnServerGroup(String serverGroupDn)
         throws NoServersAvailableException, ApplicationDiscoveryException {
      throw new NoServersAvailableException("No server of " + serverGroupDn + " is available");
   }

   public Map<String, Map<String, ApplicationDiscovery.VerificationResult>> verifyApplicationsOnServerGroup(
         String serverGroupDn, List<String> applicationPaths, boolean cloned) throws ApplicationDiscoveryException {
      throw new ApplicationDiscoveryException("No server of " + serverGroupDn + " is available");
   }

   public List<Icon> getIconsById(String serverGroupDn, List<String> iconIds)
         throws NoServersAvailableException, ApplicationDiscoveryException {
      throw new NoServersAvailableException("No server of " + serverGroupDn + " is available");
   }

   public List<Icon> getIconsForFile(String serverGroupDn, String executablePath)
         throws NoServersAvailableException, ApplicationDiscoveryException {
      throw new NoServersAvailableException("No server of " + serverGroupDn + " is available");
   }
}
