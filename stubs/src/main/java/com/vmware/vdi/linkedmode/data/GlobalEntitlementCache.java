// Stand-in for the pod federation service (no registry serves it): the other pods and the global directory are hosts; written from its callers.
package com.vmware.vdi.linkedmode.data;

import com.vmware.vdi.sessionclientapi.SessionType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The global folders each local desktop or farm is published through, as last synchronized. */
public class GlobalEntitlementCache {
   private static final GlobalEntitlementCache INSTANCE = new GlobalEntitlementCache();

   private final Map<String, Set<String>> globalFoldersByDesktopDn = new ConcurrentHashMap<>();

   public static GlobalEntitlementCache getInstance() {
      return INSTANCE;
   }

   /** Re-reads the given entitlements from the global directory, which is not reachable here. */
   public void manualSync(Set<String> geDns) {
   }

   public Set<String> getGlobalFolderDNByDesktopDN(String desktopDn, SessionType type) {
      return new HashSet<>(globalFoldersByDesktopDn.getOrDefault(desktopDn, new HashSet<>()));
   }
}
