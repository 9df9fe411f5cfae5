/*
 * Holds the DN and attribute map of one found entry. getAttribute looks up an attribute by its
 * directory name, and case does not matter when the map is the case-insensitive one built by
 * DirectoryConnection.toEntry.
 */
package com.vmware.daas.cloneprep.ldap;

import java.util.Map;

/**
 * One entry found by a search: its DN and attributes, by attribute name (any case).
 */
public class LdapSearchResultEntry {
   private final String dn;
   private final Map<String, LdapAttributeValue> attributes;

   public LdapSearchResultEntry(final String dn, final Map<String, LdapAttributeValue> attributes) {
      this.dn = dn;
      this.attributes = attributes;
   }

   public String getDn() {
      return dn;
   }

   public Map<String, LdapAttributeValue> getAttributes() {
      return attributes;
   }

   public LdapAttributeValue getAttribute(final AttributeDef attr) {
      // Returns null when the entry has no such attribute or the attribute was not requested.
      return attributes.get(attr.getAttributeName());
   }
}
