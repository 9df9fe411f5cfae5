// Stand-in for the product's shared key pair library (no registry serves it): real RSA keys with the JDK, written from its callers.
package com.vmware.vdi.sharedkeypairman;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The RSA key pairs of one service: the active pair and the pairs it replaced, by id.
 */
public class KeyPairService<L extends KeyPairLdapHandler, V extends KeyPairKeyVaultHandler> {
   private final Map<String, KeyPairInfo> pairs = new ConcurrentHashMap<>();
   private volatile KeyPairInfo active;

   KeyPairService() throws NoSuchAlgorithmException {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      active = new KeyPairInfo(UUID.randomUUID().toString(), generator.generateKeyPair());
      pairs.put(active.getId(), active);
   }

   public KeyPairInfo getActiveKeyPairInfo() {
      return active;
   }

   KeyPairInfo getKeyPairInfo(String id) {
      return pairs.get(id);
   }
}
