// Stand-in for the VC server's vim API data type (no registry serves it): written from its callers.
package com.vmware.vim25;

public class NetworkSummary {
   private ManagedObjectReference network;

   public ManagedObjectReference getNetwork() {
      return network;
   }

   public void setNetwork(ManagedObjectReference network) {
      this.network = network;
   }
}
