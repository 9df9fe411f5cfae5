// Stand-in for the product's crypto library (no registry serves it): real AES-GCM encryption with the JDK, written from its callers.
package com.vmware.vdi.crypto;

/** The process's security manager; its secrets are those of SecurityManagerUtil. */
public class SecurityManager {
   private static final SecurityManager INSTANCE = new SecurityManager();

   public static SecurityManager manager() {
      return INSTANCE;
   }
}
