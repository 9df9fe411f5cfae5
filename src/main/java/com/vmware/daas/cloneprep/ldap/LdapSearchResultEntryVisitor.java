/*
 * Called once per entry as each page of a paged search arrives.
 */
package com.vmware.daas.cloneprep.ldap;

/**
 * Receives the entries of a paged search one by one.
 */
public interface LdapSearchResultEntryVisitor {
   void visit(LdapSearchResultEntry entry) throws LdapException;
}
