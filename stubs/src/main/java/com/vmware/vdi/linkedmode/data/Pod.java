// Stand-in for the pod federation service (no registry serves it): the other pods and the global directory are hosts; written from its callers.
package com.vmware.vdi.linkedmode.data;

/** A pod of the federation. */
public class Pod {
   private final String friendlyName;

   public Pod(String friendlyName) {
      this.friendlyName = friendlyName;
   }

   public String getFriendlyName() {
      return friendlyName;
   }
}
