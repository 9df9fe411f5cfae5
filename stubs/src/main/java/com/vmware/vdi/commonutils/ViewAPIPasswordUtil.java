// Stand-in for the product's common utilities (no registry serves it): written from its callers.
package com.vmware.vdi.commonutils;

/**
 * Checks the credentials of local API-only accounts. No such account is configured on this
 * server, so every check fails and sign-in goes to the directory.
 */
public class ViewAPIPasswordUtil {
   private static final ViewAPIPasswordUtil INSTANCE = new ViewAPIPasswordUtil();

   public static ViewAPIPasswordUtil getInstance() {
      return INSTANCE;
   }

   public boolean check(String userName, String domain, byte[] password) {
      return false;
   }
}
