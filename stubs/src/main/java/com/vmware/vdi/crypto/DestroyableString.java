// Stand-in for the product's crypto library (no registry serves it): real AES-GCM encryption with the JDK, written from its callers.
package com.vmware.vdi.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A secret held only in encrypted form: the cipher string and the key it is sealed under. close
 * forgets both.
 */
public class DestroyableString implements AutoCloseable {
   private char[] cipherString;
   private KeySpec key;

   DestroyableString(String cipherString, KeySpec key) {
      this.cipherString = cipherString == null ? null : cipherString.toCharArray();
      this.key = key;
   }

   public static DestroyableString empty() {
      return new DestroyableString(null, null);
   }

   /** Seals the plain bytes under the master secret. */
   public static DestroyableString from(byte[] plain, boolean isPassword) throws SecurityManagerException {
      return SecurityManagerUtil.encryptPlainBytes(plain, SecurityManagerUtil.getMasterSecretSpec());
   }

   /** A secret already sealed under the master secret. */
   public static DestroyableString fromCipherString(String cipherString, boolean isPassword) {
      return new DestroyableString(cipherString, SecurityManagerUtil.getMasterSecretSpec());
   }

   public String getCipherString() {
      return cipherString == null ? null : new String(cipherString);
   }

   /** The plain bytes, or null when empty or closed; a secret that cannot be opened is an IllegalStateException. */
   public byte[] getBytes() {
      if (cipherString == null) {
         return null;
      }
      try {
         return SecurityManagerUtil.open(new String(cipherString), key);
      } catch (SecurityManagerException e) {
         throw new IllegalStateException(e.getMessage(), e);
      }
   }

   String getText() {
      byte[] plain = getBytes();
      return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
   }

   @Override
   public void close() {
      if (cipherString != null) {
         Arrays.fill(cipherString, '\0');
      }
      cipherString = null;
      key = null;
   }
}
