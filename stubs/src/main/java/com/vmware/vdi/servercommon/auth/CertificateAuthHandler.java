// Stand-in for the product's server common library (no registry serves it): written from its callers.
package com.vmware.vdi.servercommon.auth;

import java.util.Set;
import java.util.TreeSet;

/** How administrators may sign in with a smart card certificate. */
public class CertificateAuthHandler {
   private static final CertificateAuthHandler INSTANCE = new CertificateAuthHandler();

   public enum CertAuthMode {
      OFF, OPTIONAL, REQUIRED;
   }

   public static CertificateAuthHandler getCertificateAuthHandler() {
      return INSTANCE;
   }

   /** Smart card sign-in is not configured on this server. */
   public CertAuthMode getCertAuthMode() {
      return CertAuthMode.OFF;
   }

   /** The user principal name to sign in with: the first of the certificate's names in order. */
   public static String getLogonUpn(Set<String> upns) {
      return upns.isEmpty() ? null : new TreeSet<>(upns).first();
   }
}
