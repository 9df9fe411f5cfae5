/*
 * Retry framework for LDAP work: subclasses supply compute, or execute on a connection for
 * RetryableOperation, plus a handleException policy that decides whether a failure ends the task.
 * The attempt count and wait step are read from configuration when the task is constructed. Each
 * failed attempt is logged and passed to the policy with retryAllowed false on the last attempt;
 * if the policy returns normally, Util.waitBetweenRetries runs before the next attempt. Profiling
 * entries wrap each attempt when profiling is enabled.
 */
package com.solbevo.daas.cloneprep.ad;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.profiling.ProfileEntry;
import com.solbevo.daas.cloneprep.common.profiling.Profileable;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.config.ConfigManager;
import com.solbevo.daas.cloneprep.config.NamedConfigKey;
import com.solbevo.daas.cloneprep.ldap.LdapConnection;
import com.solbevo.daas.cloneprep.ldap.LdapException;

abstract class RetryableTask<T> implements Profileable {

   private static final CPLogger logger = new CPLogger(RetryableTask.class);
   protected final int maxAttempts;
   protected final int retryStepSec;

   abstract T compute() throws LdapException;

   /**
    * Policy hook: throwing CPException ends the task, while returning normally lets the loop try
    * again.
    */
   abstract void handleException(LdapException ldapException, boolean retryAllowed) throws CPException;

   RetryableTask() {
      // The configured value counts retries, so e.g. 2 retries gives maxAttempts 3.
      int maxRetryCount = (int) ConfigManager.getProperty(NamedConfigKey.AD_OPERATION_MAX_RETRY_NUM);
      maxAttempts = maxRetryCount + 1; // max attempts vs max retries
      retryStepSec = (int) ConfigManager.getProperty(NamedConfigKey.AD_OPERATION_RETRY_STEP_SEC);
   }

   /**
    * Returns null when profiling is disabled; profileEnd accepts that null.
    */
   protected ProfileEntry profileRun() {
      ProfileEntry pe = null;
      if (ProfileEntry.isEnabled()) {
         pe = getProfileEntry();
         pe.goRun();
      }
      return pe;
   }

   protected void profileEnd(ProfileEntry pe) {
      if (ProfileEntry.isEnabled() && pe != null) {
         pe.end();
         if (logger.isDebugEnabled()) {
            logger.debug(pe.getProfile());
         }
      }
   }

   T call() throws CPException{
      // execute at least once.
      for (int attempt = 1; attempt <= maxAttempts; attempt++) {
         try {
            ProfileEntry pe = profileRun();
            T t = compute();
            profileEnd(pe);
            return t;
         } catch (LdapException e) {
            handleException(e, attempt);// throws cpex, else we proceed until attempts are exhausted
         }
      }
      // Reached only when every attempt failed and the policy never threw.
      throw new IllegalStateException();
   }

   protected void handleException(LdapException ldapException, int attempt) throws CPException {
      // Index 2 skips getStackTrace and this method, so this names its caller, call or run.
      String callingMethodName = Thread.currentThread().getStackTrace()[2].getMethodName();
      logger.warn(callingMethodName + " attempt " + attempt + ": " + ldapException.getMessage(), ldapException);
      // retryAllowed is false on last failed attempt.
      // Allowing next attempt if previous is not the last.
      boolean retryAllowed = attempt < maxAttempts;
      try {
         if (logger.isDebugEnabled()) {
            logger.debug("Retrying action {}", callingMethodName);
         }
         handleException(ldapException, retryAllowed);
      } catch (CPException e) {
         // Record the retry count and end the profile entry
         if (ProfileEntry.isEnabled() && getProfileEntry() != null) {
            getProfileEntry().addProfileDetail(ProfileEntry.ProfileField.RETRY_COUNT, "" + attempt);
            getProfileEntry().end();
         }
         throw e;
      }
      // Reached only when the policy returned normally for this attempt.
      Util.waitBetweenRetries(attempt, retryStepSec);
   }

   /**
    * Runs an AD operation on an LDAP connection obtained from the AdOperation,
    * retrying failed attempts and converting errors into CPException.
    */
   abstract static class RetryableOperation extends RetryableTask<Object> {

      private final AdOperation adOp;

      public RetryableOperation(AdOperation adOperation) {
         adOp = adOperation;
      }

      abstract void execute(LdapConnection con) throws LdapException;

      void run() throws CPException {
         for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
               ProfileEntry pe = profileRun();
               // A connection is obtained per attempt and closed by try-with-resources whether
               // execute succeeds or fails.
               try (LdapConnection con = adOp.getLdapConnection()) {
                  try {
                     execute(con);
                  } catch (LdapException ex) {
                     // These three outcomes keep the connection; any other LDAP error marks it
                     // with discard() before it is closed.
                     if(!(ex instanceof LdapException.LdapEntryAlreadyExistsException) &&
                     !(ex instanceof LdapException.LdapEntryNotFoundException) &&
                     !(ex instanceof LdapException.LdapTooManyEntriesFoundException)) {
                        con.discard();
                     }
                     throw ex ;
                  }
               }
               // Skipped when an attempt fails; in that case handleException ends the profile
               // entry if the policy throws.
               profileEnd(pe);
               return;
            } catch (LdapException e) {
               handleException(e, attempt);
            }
         }
      }

      @Override
      final Object compute() throws LdapException {
         // RetryableOperation is driven by run(), so a call() that reaches compute() throws this.
         throw new UnsupportedOperationException();
      }

   }
}
