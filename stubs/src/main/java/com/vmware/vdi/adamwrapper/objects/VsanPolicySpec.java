// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

/**
 * A storage policy of the VC server's shared (host-local disk) datastores.
 */
public class VsanPolicySpec {
   private final int hostFailuresToTolerate;

   public VsanPolicySpec(int hostFailuresToTolerate) {
      this.hostFailuresToTolerate = hostFailuresToTolerate;
   }

   public int getHostFailuresToTolerate() {
      return hostFailuresToTolerate;
   }
}
