// Stand-in for the product's admin library (no registry serves it): written from its callers.
package com.vmware.vdi.common.admin;

import com.vmware.vdi.common.winauth.DomainUsers;
import com.vmware.vdi.linkedmode.LinkedModeOperations;
import com.vmware.vdi.mfwj.MessageHandler;
import com.vmware.vdi.mfwj.PropertyBag;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AdminUtils {

   /**
    * Pod federation changes carried out by the pod's directory replication, on the in-memory
    * directory. The other pods are hosts that do not run beside this stand-in: the pod at a join's
    * address is played by LinkedModeOperations.join, and signs the user in with the domain's users.
    */
   public static class LinkedModeViewOperation {
      /** A host name, an IPv4 address or an IPv6 address. */
      private static final String ADDRESS =
            "([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*|[0-9A-Fa-f.]*:[0-9A-Fa-f:.]*";

      public static void initialize() throws AdminException {
         LinkedModeOperations.initialize();
      }

      public static void uninitialize() throws AdminException {
         LinkedModeOperations.uninitialize();
      }

      /**
       * Refuses an address that is no host name or IP address, and a user (domain\\user or
       * user@domain) or password that the domain does not hold.
       */
      public static void join(String remoteServer, String userName, String password) throws AdminException {
         if (remoteServer == null || !remoteServer.matches(ADDRESS)) {
            throw new AdminException("Not a host name or IP address: " + remoteServer, 1);
         }
         String name = userName == null ? "" : userName;
         int at = name.indexOf('@');
         String[] user = isAUpn(name) ? new String[] {name.substring(at + 1), name.substring(0, at)}
               : DomainUsers.split(name);
         if (user == null || !DomainUsers.check(user[0], user[1], password)) {
            throw new AdminException("The pod at " + remoteServer + " refused the user name or password", 1);
         }
         LinkedModeOperations.join(remoteServer);
      }

      /** The pod leaves: its replica of the global directory, with every pod's entries, goes. */
      public static void unjoin() throws AdminException {
         LinkedModeOperations.uninitialize();
      }

      public static void eject(String podName) throws AdminException {
         if (!LinkedModeOperations.eject(podName)) {
            throw new AdminException("No pod named " + podName + " is in the pod federation", 1);
         }
      }
   }

   public static void SendAdminMsg(String messageName, PropertyBag input, PropertyBag output) {
      MessageHandler.SendMsg("ws_admin", messageName, input, output);
   }

   public static void SendLocalAdminMsg(String messageName, PropertyBag input, PropertyBag output) {
      MessageHandler.SendMsg("ws_admin", messageName, input, output);
   }

   /** A user principal name has the form user@domain. */
   public static boolean isAUpn(String name) {
      int at = name.indexOf('@');
      return at > 0 && at < name.length() - 1 && name.indexOf('@', at + 1) < 0 && name.indexOf('\\') < 0;
   }

   /**
    * A new backup protection key pair. The private key is encrypted under a key derived from the
    * recovery password hash and a random salt; the public key, encrypted private key and salt
    * come back in Base64.
    */
   public static PropertyBag getEncodedBackupProtectionInfo(String base64Hash) throws AdminException {
      try {
         KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
         generator.initialize(2048);
         KeyPair pair = generator.generateKeyPair();
         byte[] salt = new byte[16];
         new SecureRandom().nextBytes(salt);
         SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
         byte[] keyBytes = factory.generateSecret(new PBEKeySpec(base64Hash.toCharArray(), salt, 10000, 256))
               .getEncoded();
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         byte[] iv = new byte[12];
         new SecureRandom().nextBytes(iv);
         cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
         byte[] sealed = cipher.doFinal(pair.getPrivate().getEncoded());
         byte[] ivAndSealed = new byte[iv.length + sealed.length];
         System.arraycopy(iv, 0, ivAndSealed, 0, iv.length);
         System.arraycopy(sealed, 0, ivAndSealed, iv.length, sealed.length);
         Base64.Encoder b64 = Base64.getEncoder();
         PropertyBag bag = new PropertyBag();
         bag.add("keyK1PubBase64", b64.encodeToString(pair.getPublic().getEncoded()));
         bag.add("keyK1PriBase64", b64.encodeToString(ivAndSealed));
         bag.add("saltBase64", b64.encodeToString(salt));
         return bag;
      } catch (GeneralSecurityException e) {
         throw new AdminException("Unable to create the backup protection key: " + e.getMessage(), 1);
      }
   }

   /**
    * Foreign security principals are kept by the domain, which does not run beside this stand-in.
    */
   public static void updateAllUserFSPs(String domain) throws AdminException {
      throw new AdminException("No domain is reachable to update foreign security principals", 1);
   }
}
