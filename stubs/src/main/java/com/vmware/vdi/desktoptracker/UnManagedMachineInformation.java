// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.desktoptracker;

public class UnManagedMachineInformation {

   public String getOsVersion() { return null; }
   public boolean isServerInDesktopMode() { return false; }
   public void setMarkedForRemovalFromPool(boolean arg0) { }
   public boolean isBlockedAgentVersion(boolean arg0) { return false; }
   public boolean isDisabledByAdmin() { return false; }
   public int getBrokeredSessions() { return 0; }
   public Object getRdsDrainModeState() { return null; }
   public boolean isValidating() { return false; }
   public boolean isAlive() { return false; }
   public boolean isAcceptingConnections() { return false; }
   public boolean isTsEnabled() { return false; }
   public String getCn() { return null; }
   public String getName() { return null; }
   public String getIpHostNumber() { return null; }
   public Object getMsMode() { return null; }
   public String getDescription() { return null; }
}
