/*
 * Builds the attributes of an entry to add, keyed by directory attribute name;
 * DirectoryConnection.createEntry turns them into one add operation.
 */
package com.vmware.daas.cloneprep.ldap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A new directory entry: its DN and attribute values, text or binary.
 */
public class LdapCreateEntryRequest {
   private final String dn;
   /**
    * Insertion order is kept, so attributes reach the add request in the order they were added;
    * adding the same attribute again replaces the earlier value.
    */
   private final Map<String, Object> attributes = new LinkedHashMap<>();

   public LdapCreateEntryRequest(final String dn) {
      this.dn = dn;
   }

   public String getDn() {
      return dn;
   }

   public void addAttribute(final AttributeDef attr, final String value) {
      attributes.put(attr.getAttributeName(), value);
   }

   public void addAttribute(final AttributeDef attr, final byte[][] values) {
      attributes.put(attr.getAttributeName(), values);
   }

   /**
    * Attribute name to a String or a byte[][].
    */
   public Map<String, Object> getAttributes() {
      return attributes;
   }
}
