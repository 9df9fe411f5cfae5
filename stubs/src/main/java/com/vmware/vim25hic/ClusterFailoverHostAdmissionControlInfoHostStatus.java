// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class ClusterFailoverHostAdmissionControlInfoHostStatus {

   protected ManagedObjectReference host;

   public ManagedObjectReference getHost() {
      return host;
   }

   public void setHost(ManagedObjectReference value) {
      this.host = value;
   }
}
