/*
 * Collects replace operations for one entry, keyed by directory attribute name;
 * DirectoryConnection.modifyEntry sends them as a single modify request.
 */
package com.vmware.daas.cloneprep.ldap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attribute values to replace on an existing directory entry.
 */
public class LdapModifyEntryRequest {
   private final String dn;
   /**
    * Each key becomes a replacement of all values of that attribute; insertion order is kept, and
    * a repeated attribute keeps only its last value.
    */
   private final Map<String, Object> replacements = new LinkedHashMap<>();

   public LdapModifyEntryRequest(final String dn) {
      this.dn = dn;
   }

   public String getDn() {
      return dn;
   }

   public void replaceAttribute(final AttributeDef attr, final String value) {
      replacements.put(attr.getAttributeName(), value);
   }

   public void replaceAttribute(final AttributeDef attr, final byte[][] values) {
      replacements.put(attr.getAttributeName(), values);
   }

   /**
    * Attribute name to a String or a byte[][].
    */
   public Map<String, Object> getReplacements() {
      return replacements;
   }
}
