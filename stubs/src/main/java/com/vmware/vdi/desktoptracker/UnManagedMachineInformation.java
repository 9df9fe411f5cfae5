// Stand-in for the product's desktop tracker (no registry serves it): a cache of what the pod's agents report; written from its callers.
package com.vmware.vdi.desktoptracker;

/** What the tracker knows of a registered physical machine or RDS host. */
public class UnManagedMachineInformation extends MachineInformation {

   private boolean serverInDesktopMode;
   private boolean validating;
   private boolean tsEnabled;
   private boolean markedForRemovalFromPool;

   public boolean isServerInDesktopMode() {
      return serverInDesktopMode;
   }

   void setServerInDesktopMode(boolean serverInDesktopMode) {
      this.serverInDesktopMode = serverInDesktopMode;
   }

   public boolean isValidating() {
      return validating;
   }

   public boolean isTsEnabled() {
      return tsEnabled;
   }

   public boolean isMarkedForRemovalFromPool() {
      return markedForRemovalFromPool;
   }

   public void setMarkedForRemovalFromPool(boolean markedForRemovalFromPool) {
      this.markedForRemovalFromPool = markedForRemovalFromPool;
   }
}
