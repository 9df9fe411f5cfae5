// Stand-in for the domain directory service (sign-in and user lookup host, not rebuilt): written from its callers.
package com.vmware.vdi.adamwrapper.ad;

import java.util.Set;

/**
 * Finds domain users for certificate sign-in.
 */
public interface AdAdapter {
   /** The user whose alternative security identities include one of the given ones; null if none. */
   AdUserAuthInfo getUserByMatchingAltSecIds(Set<String> altSecIds, boolean searchAllDomains, String domain);
}
