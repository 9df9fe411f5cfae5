// Stand-in for the product's admin single sign-on library (no registry serves it): real RS256 tokens with the JDK, written from its callers.
package com.vmware.vdi.sso.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vmware.vdi.sharedkeypairman.KeyPairInfo;
import com.vmware.vdi.sharedkeypairman.KeyPairServiceFactory;
import com.vmware.vdi.sso.service.adminSSOImpl.JwtConfig;
import com.vmware.vdi.sso.service.impl.KeyPairNativeStorageException;
import com.vmware.vdi.sso.service.impl.LdapKeyStoreException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
 * Issues and checks the pod's user SID tokens: JWTs signed RS256 with the active key pair of the
 * token signing service.
 */
public class AdminSSOUtil {
   private static final String SERVICE = "helpDeskJwtSso";
   private static final Gson GSON = new Gson();
   private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

   public static String generateAccessToken(String userName, String domainName, String userSid, int validityMinutes)
         throws LdapKeyStoreException, KeyPairNativeStorageException {
      KeyPairInfo info = KeyPairServiceFactory.getKeyPairService(SERVICE).getActiveKeyPairInfo();
      long now = System.currentTimeMillis() / 1000;
      Map<String, Object> header = new LinkedHashMap<>();
      header.put("alg", "RS256");
      header.put("typ", "JWT");
      header.put("kid", info.getId());
      Map<String, Object> claims = new LinkedHashMap<>();
      claims.put(JwtConfig.getJwtClaimUser(), domainName + "\\" + userName);
      claims.put(JwtConfig.getJwtClaimSid(), userSid);
      claims.put("iat", now);
      claims.put("exp", now + validityMinutes * 60L);
      String signingInput = B64.encodeToString(GSON.toJson(header).getBytes(StandardCharsets.UTF_8)) + "."
            + B64.encodeToString(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
      try {
         Signature signature = Signature.getInstance("SHA256withRSA");
         signature.initSign(info.getPrivateKey());
         signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
         return signingInput + "." + B64.encodeToString(signature.sign());
      } catch (GeneralSecurityException e) {
         throw new KeyPairNativeStorageException("Unable to sign the token", e);
      }
   }

   /**
    * The claims of a token this pod signed that has not expired, or null for any other token.
    */
   public static Map<String, Object> parseSidJwtToken(String token) {
      try {
         String[] parts = token.split("\\.");
         if (parts.length != 3) {
            return null;
         }
         KeyPairInfo info = KeyPairServiceFactory.getKeyPairService(SERVICE).getActiveKeyPairInfo();
         Signature signature = Signature.getInstance("SHA256withRSA");
         signature.initVerify(info.getPublicKey());
         signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
         if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) {
            return null;
         }
         Map<String, Object> claims = GSON.fromJson(
               new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8),
               new TypeToken<Map<String, Object>>() { }.getType());
         Object exp = claims.get("exp");
         if (!(exp instanceof Number) || ((Number) exp).longValue() < System.currentTimeMillis() / 1000) {
            return null;
         }
         return claims;
      } catch (GeneralSecurityException | RuntimeException e) {
         return null;
      }
   }

   /**
    * The token signing keys of this server, as the directory entry lists them: the server name in
    * "cn" and the Base64 public keys in "pae-HelpDeskJwtSsoPK".
    */
   public static List<Attributes> getAllPublicKeys() throws LdapKeyStoreException {
      KeyPairInfo info = KeyPairServiceFactory.getKeyPairService(SERVICE).getActiveKeyPairInfo();
      Attributes attributes = new BasicAttributes(true);
      try {
         attributes.put(new BasicAttribute("cn", InetAddress.getLocalHost().getHostName()));
      } catch (UnknownHostException e) {
         throw new LdapKeyStoreException("Unable to name this server", e);
      }
      attributes.put(new BasicAttribute("pae-HelpDeskJwtSsoPK",
            Base64.getEncoder().encodeToString(info.getPublicKey().getEncoded())));
      List<Attributes> list = new ArrayList<>();
      list.add(attributes);
      return list;
   }
}
