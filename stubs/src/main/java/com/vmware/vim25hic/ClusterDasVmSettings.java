// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class ClusterDasVmSettings {

   protected String restartPriority;

   public String getRestartPriority() {
      return restartPriority;
   }

   public void setRestartPriority(String value) {
      this.restartPriority = value;
   }
}
