// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.linkedmode.ldap;

public class LdapUtil {

   public static String constructGlobalEntitlementDN(String arg0) { return null; }
}
