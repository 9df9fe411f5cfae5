// Stand-in for the pod federation service (no registry serves it): the other pods and the global directory are hosts; written from its callers.
package com.vmware.vdi.linkedmode.data;

import com.vmware.vdi.sessionclientapi.SessionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Reads global entitlements from the global directory, which is not reachable here. */
public class GlobalEntitlementManager {

   public GlobalEntitlement getGlobalEntitlementByDn(String dn) {
      return null;
   }

   public List<GlobalEntitlement> getEntitlementsByFilter(List<String> userSids, Set<String> globalFolderDns,
         SessionType type) {
      return new ArrayList<>();
   }
}
