// Stand-in for the product's message security library (no registry serves it): messaging is a host; written from its callers.
package com.vmware.vdi.messagesecurity;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.jms.JMSException;
import javax.jms.Message;

public class JMSMessageSecurity {
   private static final MessageSecurityHandler HANDLER = new MessageSecurityHandler();

   public static MessageSecurityHandler getHandler() {
      return HANDLER;
   }

   /** A new RSA key pair for a machine's message security identity. */
   public static KeyPair makeKeyPair() throws MessageSecurityException {
      try {
         KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
         generator.initialize(2048);
         return generator.generateKeyPair();
      } catch (GeneralSecurityException e) {
         throw new MessageSecurityException("Unable to make a key pair", e);
      }
   }

   /** The key's standard encoding (X.509 or PKCS#8) in Base64. */
   public static String keyToString(Key key) {
      return Base64.getEncoder().encodeToString(key.getEncoded());
   }

   /**
    * Whether a reply may be accepted: it must name the identity it comes from. Message signing is
    * off on this stand-in bus, so no signature is checked.
    */
   public static boolean validateAndAccept(Message message) {
      try {
         return message != null && message.getStringProperty("IDENTITY") != null;
      } catch (JMSException e) {
         return false;
      }
   }
}
