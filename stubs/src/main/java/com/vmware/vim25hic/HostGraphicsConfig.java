// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class HostGraphicsConfig {

   protected String sharedPassthruAssignmentPolicy;

   public String getSharedPassthruAssignmentPolicy() {
      return sharedPassthruAssignmentPolicy;
   }

   public void setSharedPassthruAssignmentPolicy(String value) {
      this.sharedPassthruAssignmentPolicy = value;
   }
}
