// Stand-in for the pod federation service (no registry serves it): the other pods and the global directory are hosts; written from its callers.
package com.vmware.vdi.linkedmode;

/** Publishes the pod's federation key pair to the global directory, which is not reachable here. */
public class CPAKeyPairUtils {
   private static volatile boolean publishing;

   public static void publishToGlobalLdap(boolean force) {
      publishing = true;
   }

   public static void stopPublishToGlobalLdapThread() {
      publishing = false;
   }
}
