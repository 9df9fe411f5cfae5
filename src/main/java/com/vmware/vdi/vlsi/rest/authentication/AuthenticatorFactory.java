/*
 * Builds a new list on every call, so each caller gets its own copy to change without affecting
 * other callers.
 */
package com.vmware.vdi.vlsi.rest.authentication;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the authenticators the REST filter tries, in order: a client certificate first, then a
 * JSON login.
 */
public class AuthenticatorFactory {

   public static List<Authenticator> getAuthenticators() {
      List<Authenticator> authenticators = new ArrayList<Authenticator>();
      authenticators.add(new CertificateAuthenticator());
      authenticators.add(new JsonAuthenticator());
      return authenticators;
   }
}
