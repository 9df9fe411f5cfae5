// Stand-in for the product's message security library (no registry serves it): messaging is a host; written from its callers.
package com.vmware.vdi.messagesecurity.swiftmq;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class CertificateUtils {

   /** The identity a message client certificate carries: the common name of its subject. */
   public static String subjectToId(String subjectDn) {
      try {
         for (Rdn rdn : new LdapName(subjectDn).getRdns()) {
            if ("CN".equalsIgnoreCase(rdn.getType())) {
               return rdn.getValue().toString();
            }
         }
      } catch (InvalidNameException e) {
         return null;
      }
      return null;
   }
}
