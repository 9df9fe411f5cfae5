// Stand-in for the pod federation service (no registry serves it): the other pods and the global directory are hosts; written from its callers.
package com.vmware.vdi.linkedmode.ldap;

public class LdapUtil {

   /** The DN of a global entitlement in the global directory. */
   public static String constructGlobalEntitlementDN(String geCn) {
      return "CN=" + geCn + ",OU=Entitlements,DC=vdiglobal,DC=vmware,DC=int";
   }
}
