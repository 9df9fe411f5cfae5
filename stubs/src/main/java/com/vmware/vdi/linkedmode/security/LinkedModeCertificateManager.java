// Stand-in for the pod federation service (no registry serves it): the other pods and the global directory are hosts; written from its callers.
package com.vmware.vdi.linkedmode.security;

/** Keeps the pod's federation certificates current once the pod joins a federation. */
public class LinkedModeCertificateManager {
   private static final LinkedModeCertificateManager INSTANCE = new LinkedModeCertificateManager();
   private static volatile LinkedModeCertificateManager registered;

   public static LinkedModeCertificateManager getInstance() {
      return INSTANCE;
   }

   public static void registerLinkedModeCertificateManager(LinkedModeCertificateManager manager) {
      registered = manager;
   }
}
