/*
 * Maps Java-friendly constant names to the exact attribute names sent to the directory, for
 * example encryption to msDS-SupportedEncryptionTypes. Request builders and search-entry lookups
 * key their maps by getAttributeName.
 */
package com.vmware.daas.cloneprep.ldap;

/**
 * The directory attributes the service reads and writes, with their names in the directory.
 */
public enum AttributeDef {
   cn("cn"),
   description("description"),
   encryption("msDS-SupportedEncryptionTypes"),
   member("member"),
   name("name"),
   objectClass("objectClass"),
   sAMAccountName("sAMAccountName"),
   siteObject("siteObject"),
   unicodePwd("unicodePwd"),
   userAccountControl("userAccountControl");

   private final String attributeName;

   AttributeDef(final String attributeName) {
      this.attributeName = attributeName;
   }

   public String getAttributeName() {
      return attributeName;
   }
}
