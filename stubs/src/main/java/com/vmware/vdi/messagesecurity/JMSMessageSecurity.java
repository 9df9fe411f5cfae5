// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.messagesecurity;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import javax.jms.Message;

public class JMSMessageSecurity {

   public static KeyPair makeKeyPair() { return null; }
   public static Object keyToString(PrivateKey arg0) { return null; }
   public static Object keyToString(PublicKey arg0) { return null; }
   public static boolean validateAndAccept(Message arg0) { return false; }
   public static Object getHandler() { return null; }
}
