/*
 * Holds the entries returned by one search, possibly none; getSize is the number of those entries.
 */
package com.vmware.daas.cloneprep.ldap;

import java.util.List;

public class LdapSearchResult {
   private final List<LdapSearchResultEntry> entries;

   public LdapSearchResult(final List<LdapSearchResultEntry> entries) {
      this.entries = entries;
   }

   public List<LdapSearchResultEntry> getEntries() {
      return entries;
   }

   public int getSize() {
      return entries.size();
   }
}
