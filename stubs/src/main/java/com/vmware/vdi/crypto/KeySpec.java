// Stand-in for the product's crypto library (no registry serves it): real AES-GCM encryption with the JDK, written from its callers.
package com.vmware.vdi.crypto;

import java.util.Arrays;

/** An AES key that protects stored secrets; its name tags the cipher strings it seals. */
public class KeySpec {
   private final String name;
   private final byte[] key;

   public KeySpec(byte[] key) {
      this("AES", key);
   }

   KeySpec(String name, byte[] key) {
      this.name = name;
      this.key = Arrays.copyOf(key, key.length);
   }

   String getName() {
      return name;
   }

   byte[] getKey() {
      return key;
   }
}
