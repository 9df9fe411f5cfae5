// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.desktoptracker;

import com.vmware.vdi.commonobjects.Icon;
import java.util.List;

public class ApplicationDiscoverySupport {

   public static ApplicationDiscoverySupport getInstance() { return null; }
   public List<Icon> getIconsById(String arg0, List<String> arg1) { return null; }
   public List<Icon> getIconsForFile(String arg0, String arg1) { return null; }
   public void listApplicationsOnServerGroup(String arg0) { }
   public void verifyApplicationsOnServerGroup(String arg0, List<String> arg1, boolean arg2) { }
}
