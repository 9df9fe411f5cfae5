// Stand-in for the pod federation service (no registry serves it): the other pods and the global directory are hosts; written from its callers.
package com.vmware.vdi.linkedmode.security;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * The pod's federation key pair: a pending pair is made, then made active in place of the
 * current one.
 */
public class LinkedModeCertificateGeneration {
   private static final LinkedModeCertificateGeneration INSTANCE = new LinkedModeCertificateGeneration();

   private KeyPair pending;
   private KeyPair active;

   public static LinkedModeCertificateGeneration getInstance() {
      return INSTANCE;
   }

   public synchronized void createPendingCertificate() {
      try {
         KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
         generator.initialize(2048);
         pending = generator.generateKeyPair();
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Unable to make a key pair", e);
      }
   }

   /** Throws IllegalStateException when no pending pair exists. */
   public synchronized void activatePendingCertificate() {
      if (pending == null) {
         throw new IllegalStateException("No pending certificate");
      }
      active = pending;
      pending = null;
   }
}
