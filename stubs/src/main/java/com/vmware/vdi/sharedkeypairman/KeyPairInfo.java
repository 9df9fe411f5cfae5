// Stand-in for the product's shared key pair library (no registry serves it): real RSA keys with the JDK, written from its callers.
package com.vmware.vdi.sharedkeypairman;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/** A key pair of a service with its id. */
public class KeyPairInfo {
   private final String id;
   private final KeyPair keyPair;

   public KeyPairInfo(String id, KeyPair keyPair) {
      this.id = id;
      this.keyPair = keyPair;
   }

   public String getId() {
      return id;
   }

   public PublicKey getPublicKey() {
      return keyPair.getPublic();
   }

   public PrivateKey getPrivateKey() {
      return keyPair.getPrivate();
   }
}
