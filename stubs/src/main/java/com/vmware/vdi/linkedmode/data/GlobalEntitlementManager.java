// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.linkedmode.data;

import java.util.List;
import java.util.Set;

public class GlobalEntitlementManager {

   public List<GlobalEntitlement> getEntitlementsByFilter(List<String> arg0, Set<String> arg1, String arg2) { return null; }
}
