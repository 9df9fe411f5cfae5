// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class ClusterDasVmConfigInfo {

   protected ManagedObjectReference key;
   protected ClusterDasVmSettings dasSettings;

   public ManagedObjectReference getKey() {
      return key;
   }

   public void setKey(ManagedObjectReference value) {
      this.key = value;
   }

   public ClusterDasVmSettings getDasSettings() {
      return dasSettings;
   }

   public void setDasSettings(ClusterDasVmSettings value) {
      this.dasSettings = value;
   }
}
