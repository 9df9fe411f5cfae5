/*
 * Wraps the value array of one attribute as returned by a search, giving single-valued readers
 * getValue and multi-valued readers the raw array.
 */
package com.vmware.daas.cloneprep.ldap;

/**
 * The values of one attribute of a directory entry.
 */
public class LdapAttributeValue {
   private final String[] values;

   public LdapAttributeValue(final String[] values) {
      this.values = values;
   }

   /**
    * The first value, or null when the attribute has none.
    */
   public String getValue() {
      return values == null || values.length == 0 ? null : values[0];
   }

   public String[] getValues() {
      // Returns the stored array itself, which may be null.
      return values;
   }
}
