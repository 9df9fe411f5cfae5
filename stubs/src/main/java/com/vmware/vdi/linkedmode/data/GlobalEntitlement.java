// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.linkedmode.data;

import java.util.List;

public class GlobalEntitlement {

   public Object getId() { return null; }
   public List<String> getMembers() { return null; }
   public List<Object> getLocalDesktops() { return null; }
   public Object getRemoteDesktopsCount() { return null; }
   public Object getPrimaryGE() { return null; }
   public List<String> getAssignedPods() { return null; }
}
