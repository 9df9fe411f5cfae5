// Stand-in for the pod federation service (no registry serves it): the other pods and the global directory are hosts; written from its callers.
package com.vmware.vdi.linkedmode;

/** Rotates the pod's federation key pair, keeping the latest pairs. */
public class CPAKeyPairRotationManager {
   private static final CPAKeyPairRotationManager INSTANCE = new CPAKeyPairRotationManager();
   private static final int RETAIN_LATEST_KEYS = 2;

   private volatile boolean rotating = true;

   public static CPAKeyPairRotationManager getInstance() {
      return INSTANCE;
   }

   public int getRetainLatestKey() {
      return RETAIN_LATEST_KEYS;
   }

   public void stopCPAKeyPairRotationThread() {
      rotating = false;
   }
}
