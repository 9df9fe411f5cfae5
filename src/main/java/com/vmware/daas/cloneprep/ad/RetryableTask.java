/*
 * Runs an LDAP action with bounded retries, reading the attempt limit and wait step from
 * ConfigManager when a task is constructed. call retries compute, and the nested
 * RetryableOperation retries execute on a connection obtained from an AdOperation. Both pass every
 * LdapException to handleException, which logs it and lets the subclass decide whether to throw a
 * CPException; otherwise it waits before the next attempt. When profiling is enabled, each attempt
 * is wrapped in a profile entry.
 */
package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry.ProfileField;
import com.vmware.daas.cloneprep.common.profiling.Profileable;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.ldap.LdapConnection;
import com.vmware.daas.cloneprep.ldap.LdapException;

abstract class RetryableTask<T> implements Profileable {

   private final static CPLogger logger = new CPLogger(RetryableTask.class);

   protected final int maxAttempts;
   protected final int retryStepSec;

   RetryableTask() {
      // The configured value counts retries, so attempts are one more: a setting of 2 gives
      // maxAttempts 3.
      int maxRetryCount = (int) ConfigManager.getProperty(NamedConfigKey.AD_OPERATION_MAX_RETRY_NUM);
      this.maxAttempts = maxRetryCount + 1;
      this.retryStepSec = (int) ConfigManager.getProperty(NamedConfigKey.AD_OPERATION_RETRY_STEP_SEC);
   }

   protected com.vmware.daas.cloneprep.common.profiling.ProfileEntry profileRun() {
      ProfileEntry pe = null;
      if (ProfileEntry.isEnabled()) {
         pe = getProfileEntry();
         pe.goRun();
      }
      return pe;
   }

   protected void profileEnd(com.vmware.daas.cloneprep.common.profiling.ProfileEntry pe) {
      if (ProfileEntry.isEnabled() && (pe != null)) {
         pe.end();
         if (logger.isDebugEnabled()) {
            logger.debug(pe.getProfile());
         }
      }
   }

   abstract T compute() throws LdapException;

   T call() throws CPException {

      for (int attempt = 1; attempt <= maxAttempts; attempt++) {
         try {
            com.vmware.daas.cloneprep.common.profiling.ProfileEntry pe = profileRun();
            final T t = compute();
            // The profile entry is closed here only on success; for a failing attempt it is ended
            // in handleException, and only when the subclass gives up.
            profileEnd(pe);
            return t;
         } catch (LdapException e) {
            handleException(e, attempt);
         }
      }

      // Reached only when the final attempt's handleException returns without throwing, which
      // leaves no result to return.
      throw new IllegalStateException();
   }

   protected void handleException(LdapException ldapException, int attempt) throws CPException {
      // Index 2 skips getStackTrace and this method, naming the method that called it, such as
      // call or run.
      String callingMethodName = Thread.currentThread().getStackTrace()[2].getMethodName();
      logger.warn(callingMethodName + " attempt " + attempt +
            ": " + ldapException.getMessage(), ldapException);

      // With maxAttempts 3, attempts 1 and 2 allow a retry and attempt 3 does not; the subclass
      // stops the loop by throwing a CPException, and returning normally means another attempt
      // follows.
      final boolean retryAllowed = attempt < maxAttempts;

      try {
         if (logger.isDebugEnabled()) {
            logger.debug("Retrying action {}", callingMethodName);
         }
         handleException(ldapException, retryAllowed);
      } catch (CPException e) {

         if (ProfileEntry.isEnabled() && (getProfileEntry() != null)) {
            getProfileEntry().addProfileDetail(ProfileField.RETRY_COUNT, "" + attempt);
            getProfileEntry().end();
         }

         throw e;
      }

      // Reached only when the subclass did not throw; Util computes the wait from the attempt
      // number and the step in seconds.
      Util.waitBetweenRetries(attempt, retryStepSec);
   }

   abstract void handleException(LdapException ldapException, boolean retryAllowed) throws CPException;

   abstract static class RetryableOperation
         extends RetryableTask<Object> {

      private final AdOperation adOp;

      public RetryableOperation(AdOperation adOperation) {
         this.adOp = adOperation;
      }

      @Override
      final Object compute() throws LdapException {
         // Operations return nothing and go through run and execute, so calling compute on them
         // fails at once.
         throw new UnsupportedOperationException();
      }

      void run() throws CPException {

         for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
               com.vmware.daas.cloneprep.common.profiling.ProfileEntry pe = profileRun();

               // The connection is closed after each attempt, so a retry obtains a new one from
               // the AdOperation.
               try (LdapConnection connection = adOp.getLdapConnection()) {
                  try {
                     execute(connection);
                  } catch (LdapException ex) {
                     // entry-level errors leave the connection usable
                     if (!(ex instanceof LdapException.LdapEntryAlreadyExistsException)
                           && !(ex instanceof LdapException.LdapEntryNotFoundException)
                           && !(ex instanceof LdapException.LdapTooManyEntriesFoundException)) {
                        // Any other LDAP error marks the connection for discarding before
                        // try-with-resources closes it.
                        connection.discard();
                     }
                     throw ex;
                  }
               }

               profileEnd(pe);
               return;
            } catch (LdapException e) {
               // If the last attempt's handler returns without throwing, the loop ends and run
               // returns without an error.
               handleException(e, attempt);
            }
         }
      }

      abstract void execute(LdapConnection connection) throws LdapException;
   }
}
