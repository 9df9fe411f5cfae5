// Stand-in for the product's shared credential library (no registry serves it): real key agreement with the JDK, written from its callers.
package com.vmware.vdi.sharedcredman;

import com.vmware.vdi.crypto.DestroyableString;
import com.vmware.vdi.crypto.SecurityManagerException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Agrees keys with an API client: ECDH on P-256, then HKDF-SHA256 with the client's nonce as salt.
 * The client and server keys are bound to the client's and server's identifiers; the proof is an
 * HMAC of both identifiers under the server key.
 */
public class KeyDerivationManager {
   public static final String ECDH_P256_HKDF_SHA256 = "ECDH-P256-HKDF-SHA256";

   /** The server's half of an agreement. */
   public static class ServerKeyDerivative {
      private final byte[] serverPublicDHKey;
      private final byte[] serverIdentifier;
      private final byte[] proof;
      private final String algoSelected;
      private final DestroyableString sharedClientSecretKey;
      private final DestroyableString sharedServerSecretKey;

      ServerKeyDerivative(byte[] serverPublicDHKey, byte[] serverIdentifier, byte[] proof, String algoSelected,
            DestroyableString sharedClientSecretKey, DestroyableString sharedServerSecretKey) {
         this.serverPublicDHKey = serverPublicDHKey;
         this.serverIdentifier = serverIdentifier;
         this.proof = proof;
         this.algoSelected = algoSelected;
         this.sharedClientSecretKey = sharedClientSecretKey;
         this.sharedServerSecretKey = sharedServerSecretKey;
      }

      public byte[] getServerPublicDHKey() {
         return serverPublicDHKey;
      }

      public byte[] getServerIdentifier() {
         return serverIdentifier;
      }

      public byte[] getProof() {
         return proof;
      }

      public String getAlgoSelected() {
         return algoSelected;
      }

      public DestroyableString getSharedClientSecretKey() {
         return sharedClientSecretKey;
      }

      public DestroyableString getSharedServerSecretKey() {
         return sharedServerSecretKey;
      }
   }

   /** The first requested algorithm this server supports, or null when none is. */
   public static String getKeyDerivativeAlgo(List<String> requested) {
      for (String algo : requested) {
         if (ECDH_P256_HKDF_SHA256.equalsIgnoreCase(algo)) {
            return ECDH_P256_HKDF_SHA256;
         }
      }
      return null;
   }

   /**
    * @param clientPublicKey the client's X.509-encoded EC public key, Base64
    * @param nonce the client's nonce, Base64
    * @param identifier the client's identifier, Base64
    */
   public static ServerKeyDerivative generateSharedKey(String clientPublicKey, String nonce, String identifier,
         String algo) throws InvalidKeyException, GeneralSecurityException, SecurityManagerException {
      if (!ECDH_P256_HKDF_SHA256.equals(algo)) {
         throw new GeneralSecurityException("No supported key derivation algorithm was requested");
      }
      Base64.Decoder b64 = Base64.getDecoder();
      PublicKey clientKey;
      try {
         clientKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(b64.decode(clientPublicKey)));
      } catch (IllegalArgumentException | GeneralSecurityException e) {
         throw new InvalidKeyException("Invalid client public key: " + e.getMessage(), e);
      }
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(new ECGenParameterSpec("secp256r1"));
      KeyPair server = generator.generateKeyPair();
      KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
      agreement.init(server.getPrivate());
      agreement.doPhase(clientKey, true);
      byte[] secret = agreement.generateSecret();

      byte[] clientId = b64.decode(identifier);
      byte[] serverId = new byte[16];
      new SecureRandom().nextBytes(serverId);
      byte[] prk = hmac(b64.decode(nonce), secret);
      byte[] clientSecret = hmac(prk, concat("client".getBytes(StandardCharsets.UTF_8), clientId, new byte[] {1}));
      byte[] serverSecret = hmac(prk, concat("server".getBytes(StandardCharsets.UTF_8), serverId, new byte[] {1}));
      byte[] proof = hmac(serverSecret, concat(clientId, serverId));
      return new ServerKeyDerivative(server.getPublic().getEncoded(), serverId, proof, algo,
            DestroyableString.from(clientSecret, false), DestroyableString.from(serverSecret, false));
   }

   private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key.length == 0 ? new byte[32] : key, "HmacSHA256"));
      return mac.doFinal(data);
   }

   private static byte[] concat(byte[]... parts) {
      int length = 0;
      for (byte[] p : parts) {
         length += p.length;
      }
      byte[] all = new byte[length];
      int at = 0;
      for (byte[] p : parts) {
         System.arraycopy(p, 0, all, at, p.length);
         at += p.length;
      }
      return all;
   }
}
