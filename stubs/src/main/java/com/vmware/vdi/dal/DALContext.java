// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal;

/**
 * The connection a store works through. The in-memory directory needs none, so this only keeps
 * what it was opened with.
 */
public class DALContext {
   private final Object ldapContext;

   public DALContext(Object ldapContext) {
      this.ldapContext = ldapContext;
   }

   public Object getLdapContext() {
      return ldapContext;
   }
}
