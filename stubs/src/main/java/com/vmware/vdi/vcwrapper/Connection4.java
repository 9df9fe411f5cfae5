// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.vcwrapper;

import java.util.Map;

public class Connection4 {

   public Map<String, Object> getSettings() { return null; }
   public String getVersion() { return null; }
   public void disconnect() { }
   public boolean areAllEsxWithVdiLicenses() { return false; }
   public boolean disableVcAlarmLicenseInv() { return false; }
   public Object getServiceContent() { return null; }
   public Object getRootFolder() { return null; }
   public Object getPropertyCollector() { return null; }
}
