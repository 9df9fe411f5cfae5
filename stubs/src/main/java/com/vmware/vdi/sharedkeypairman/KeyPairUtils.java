// Stand-in for the product's shared key pair library (no registry serves it): real RSA keys with the JDK, written from its callers.
package com.vmware.vdi.sharedkeypairman;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens passwords that a client sealed for the password encryption service: the AES key comes
 * wrapped with the service's RSA public key (OAEP, SHA-256), the password sealed with that key
 * (AES-GCM, 12-byte IV first), both in Base64.
 */
public class KeyPairUtils {
   private static final String SERVICE = "ssoPwdEncSvc";

   public static byte[] decryptPassword(String sealedPassword, String protectedPasswordKey, String keyId)
         throws GeneralSecurityException {
      KeyPairInfo info = KeyPairServiceFactory.getKeyPairService(SERVICE).getKeyPairInfo(keyId);
      if (info == null) {
         throw new GeneralSecurityException("Unknown password encryption key: " + keyId);
      }
      Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
      rsa.init(Cipher.UNWRAP_MODE, info.getPrivateKey());
      SecretKeySpec key = (SecretKeySpec) rsa.unwrap(Base64.getDecoder().decode(protectedPasswordKey), "AES",
            Cipher.SECRET_KEY);
      ByteBuffer sealed = ByteBuffer.wrap(Base64.getDecoder().decode(sealedPassword));
      byte[] iv = new byte[12];
      sealed.get(iv);
      Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
      aes.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
      return aes.doFinal(sealed.array(), 12, sealed.array().length - 12);
   }
}
