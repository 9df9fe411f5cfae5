/*
 * Answers a JAAS login module's password prompts with one fixed password, and rejects any other
 * callback kind with UnsupportedCallbackException.
 */
package com.vmware.daas.cloneprep.ldap.krb5;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a login module's password request with a fixed password.
 */
public class PasswordCallbackHandler implements CallbackHandler {
   private final String password;

   public PasswordCallbackHandler(final String password) {
      this.password = password;
   }

   @Override
   public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException {
      // Each PasswordCallback gets its own char array from toCharArray, so the password must be
      // non-null by the time handle runs. The first callback of another type throws, and any
      // callbacks after it are not visited.
      for (Callback callback : callbacks) {
         if (callback instanceof PasswordCallback) {
            ((PasswordCallback) callback).setPassword(password.toCharArray());
         } else {
            throw new UnsupportedCallbackException(callback);
         }
      }
   }
}
