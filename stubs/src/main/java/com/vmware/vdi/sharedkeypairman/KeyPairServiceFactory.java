// Stand-in for the product's shared key pair library (no registry serves it): real RSA keys with the JDK, written from its callers.
package com.vmware.vdi.sharedkeypairman;

import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One key pair service per service name, made on first use. */
public class KeyPairServiceFactory {
   private static final Map<String, KeyPairService<KeyPairLdapHandler, KeyPairKeyVaultHandler>> SERVICES =
         new ConcurrentHashMap<>();

   public static KeyPairService<KeyPairLdapHandler, KeyPairKeyVaultHandler> getKeyPairService(String name) {
      return SERVICES.computeIfAbsent(name, n -> {
         try {
            return new KeyPairService<>();
         } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("RSA is not available", e);
         }
      });
   }
}
