// Stand-in for the domain directory service (sign-in and user lookup host, not rebuilt): written from its callers.
package com.vmware.vdi.adamwrapper.ad;

import com.vmware.vdi.adamwrapper.objects.SecurityPrincipal;

import java.util.Set;

/**
 * Finds certificate users among the principals the domain stand-in knows; a principal's
 * alternative security identity is taken to be its user principal name.
 */
public class WinAuthAdAdapter implements AdAdapter {
   private static final WinAuthAdAdapter INSTANCE = new WinAuthAdAdapter();

   public static WinAuthAdAdapter getInstance() {
      return INSTANCE;
   }

   @Override
   public AdUserAuthInfo getUserByMatchingAltSecIds(Set<String> altSecIds, boolean searchAllDomains, String domain) {
      for (SecurityPrincipal p : DirectoryQueryManager.Factory.getInstance().principals()) {
         if (!p.isGroup() && p.getUserPrincipalName() != null && altSecIds.contains(p.getUserPrincipalName())
               && (searchAllDomains || domain == null || domain.equalsIgnoreCase(p.getDomain()))) {
            return new AdUserAuthInfo(p.getId());
         }
      }
      return null;
   }
}
