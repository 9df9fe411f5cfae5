// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class ClusterDrsVmConfigInfo {

   protected ManagedObjectReference key;
   protected Boolean enabled;

   public ManagedObjectReference getKey() {
      return key;
   }

   public void setKey(ManagedObjectReference value) {
      this.key = value;
   }

   public Boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(Boolean value) {
      this.enabled = value;
   }
}
