/*
 * Base checked exception for directory failures, with subclasses that let callers react to
 * specific outcomes. DirectoryConnection.translate picks the subclass from the LDAP result code of
 * the failed operation, and createConnection raises the auth and connection types while it tries
 * servers.
 */
package com.vmware.daas.cloneprep.ldap;

/**
 * A failed directory operation. The nested types name the failures callers tell apart.
 */
public class LdapException extends Exception {
   private static final long serialVersionUID = 1L;

   public LdapException(final String message) {
      super(message);
   }

   public LdapException(final String message, final Throwable cause) {
      super(message, cause);
   }

   /**
    * Raised when no server could be reached, or when a result code shows the connection can no
    * longer be used.
    */
   public static class LdapConnectionException extends LdapException {
      private static final long serialVersionUID = 1L;

      public LdapConnectionException(final String message, final Throwable cause) {
         super(message, cause);
      }
   }

   /**
    * Raised for invalid credentials, whether during the bind or in a later operation.
    */
   public static class LdapAuthException extends LdapException {
      private static final long serialVersionUID = 1L;

      public LdapAuthException(final String message, final Throwable cause) {
         super(message, cause);
      }
   }

   /**
    * Raised when the server is unwilling to perform a move of an entry.
    */
   public static class LdapCannotMoveMachineAccountException extends LdapException {
      private static final long serialVersionUID = 1L;

      public LdapCannotMoveMachineAccountException(final String message, final Throwable cause) {
         super(message, cause);
      }
   }

   public static class LdapConstraintViolationException extends LdapException {
      private static final long serialVersionUID = 1L;

      public LdapConstraintViolationException(final String message, final Throwable cause) {
         super(message, cause);
      }
   }

   public static class LdapInsufficientAccessRightsException extends LdapException {
      private static final long serialVersionUID = 1L;

      public LdapInsufficientAccessRightsException(final String message, final Throwable cause) {
         super(message, cause);
      }
   }

   /**
    * Reported when an add targets a DN that is already taken.
    */
   public static class LdapEntryAlreadyExistsException extends LdapException {
      private static final long serialVersionUID = 1L;

      public LdapEntryAlreadyExistsException(final String message, final Throwable cause) {
         super(message, cause);
      }
   }

   /**
    * Raised both for a missing-object result code and for a read that finds no entry; the
    * two-string constructor builds its message from the base and the name sought.
    */
   public static class LdapEntryNotFoundException extends LdapException {
      private static final long serialVersionUID = 1L;

      public LdapEntryNotFoundException(final String baseDn, final String name) {
         super("Entry " + name + " not found under " + baseDn);
      }

      public LdapEntryNotFoundException(final String message, final Throwable cause) {
         super(message, cause);
      }
   }

   /**
    * Carries no cause; its message names the base and the name searched for.
    */
   public static class LdapTooManyEntriesFoundException extends LdapException {
      private static final long serialVersionUID = 1L;

      public LdapTooManyEntriesFoundException(final String baseDn, final String name) {
         super("More than one entry " + name + " found under " + baseDn);
      }
   }

   public static class DnsException extends LdapException {
      private static final long serialVersionUID = 1L;

      public DnsException(final String message) {
         super(message);
      }

      public DnsException(final String message, final Throwable cause) {
         super(message, cause);
      }
   }
}
