// Stand-in for the product's crypto library (no registry serves it): real AES-GCM encryption with the JDK, written from its callers.
package com.vmware.vdi.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals secrets with AES-256-GCM. Stored secrets are cipher strings tagged with the name of the key
 * that sealed them ("{AES}" for the master secret). Secrets a client sends encrypted under the key
 * it agreed with the server carry the "{E2E}" tag and the client identifier as associated data.
 */
public class SecurityManagerUtil {
   private static final String TRANSPORT_TAG = "{E2E}";
   private static final SecureRandom RANDOM = new SecureRandom();
   private static final KeySpec MASTER = new KeySpec("AES", newKey());

   /** The key that protects credentials handed to the pod federation sign-in. */
   public static final KeySpec SSO_SPEC = new KeySpec("SSO", newKey());

   private static byte[] newKey() {
      byte[] key = new byte[32];
      RANDOM.nextBytes(key);
      return key;
   }

   public static byte[] getMasterSecret() {
      return MASTER.getKey().clone();
   }

   public static KeySpec getMasterSecretSpec() {
      return MASTER;
   }

   /** Whether the text is a secret in the client's transport encryption. */
   public static boolean isTagged(String text) {
      return text != null && text.startsWith(TRANSPORT_TAG);
   }

   public static DestroyableString encryptPlainBytes(byte[] plain, KeySpec key) throws SecurityManagerException {
      return new DestroyableString("{" + key.getName() + "}" + seal(plain, key.getKey(), null), key);
   }

   /** The secret's plain text; a secret that cannot be opened is an IllegalStateException. */
   public static String decryptAsText(DestroyableString secret) {
      return secret.getText();
   }

   /** Opens a cipher string sealed under the master secret or the SSO key. */
   public static String decryptAsText(String cipherString) {
      if (cipherString == null) {
         return null;
      }
      KeySpec key = cipherString.startsWith("{" + SSO_SPEC.getName() + "}") ? SSO_SPEC : MASTER;
      try {
         return new String(open(cipherString, key), StandardCharsets.UTF_8);
      } catch (SecurityManagerException e) {
         throw new IllegalStateException(e.getMessage(), e);
      }
   }

   /**
    * Opens a client's tagged secret with the shared key and seals it under the master secret; an
    * untagged message gives null.
    */
   public static DestroyableString unsealAfterApiTransport(byte[] message, DestroyableString sharedKey,
         byte[] clientIdentifier) throws SecurityManagerException {
      return unsealAfterApiTransport(message, sharedKey, clientIdentifier, MASTER);
   }

   public static DestroyableString unsealAfterApiTransport(byte[] message, DestroyableString sharedKey,
         byte[] clientIdentifier, KeySpec protectionKey) throws SecurityManagerException {
      String text = new String(message, StandardCharsets.UTF_8);
      if (!isTagged(text)) {
         return null;
      }
      if (sharedKey == null) {
         throw new SecurityManagerException("No key was agreed with the client");
      }
      byte[] plain = unseal(text.substring(TRANSPORT_TAG.length()), sharedKey.getBytes(), clientIdentifier);
      return encryptPlainBytes(plain, protectionKey);
   }

   /** As unsealAfterApiTransport, but a plain message is sealed as it is. */
   public static DestroyableString apiTransportToLdap(byte[] message, DestroyableString sharedKey,
         byte[] clientIdentifier, boolean isPassword) throws SecurityManagerException {
      DestroyableString sealed = unsealAfterApiTransport(message, sharedKey, clientIdentifier, MASTER);
      return sealed != null ? sealed : encryptPlainBytes(message, MASTER);
   }

   static byte[] open(String cipherString, KeySpec key) throws SecurityManagerException {
      String tag = "{" + key.getName() + "}";
      if (!cipherString.startsWith(tag)) {
         throw new SecurityManagerException("Not a value encrypted under the " + key.getName() + " key");
      }
      return unseal(cipherString.substring(tag.length()), key.getKey(), null);
   }

   private static String seal(byte[] plain, byte[] key, byte[] aad) throws SecurityManagerException {
      try {
         byte[] iv = new byte[12];
         RANDOM.nextBytes(iv);
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
         if (aad != null) {
            cipher.updateAAD(aad);
         }
         byte[] sealed = cipher.doFinal(plain);
         return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv)
               .put(sealed).array());
      } catch (GeneralSecurityException e) {
         throw new SecurityManagerException("Encryption failed: " + e.getMessage(), e);
      }
   }

   private static byte[] unseal(String sealed, byte[] key, byte[] aad) throws SecurityManagerException {
      try {
         byte[] data = Base64.getDecoder().decode(sealed);
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
         if (aad != null) {
            cipher.updateAAD(aad);
         }
         return cipher.doFinal(data, 12, data.length - 12);
      } catch (GeneralSecurityException | IllegalArgumentException e) {
         throw new SecurityManagerException("Decryption failed: " + e.getMessage(), e);
      }
   }
}
