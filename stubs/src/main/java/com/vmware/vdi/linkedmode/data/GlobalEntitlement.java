// Stand-in for the pod federation service (no registry serves it): the other pods and the global directory are hosts; written from its callers.
package com.vmware.vdi.linkedmode.data;

import java.util.ArrayList;
import java.util.List;

/** A global entitlement as the global directory holds it. */
public class GlobalEntitlement {
   private final String id;
   private final List<String> members = new ArrayList<>();
   private final List<String> localDesktops = new ArrayList<>();
   private final List<String> assignedPods = new ArrayList<>();
   private int remoteDesktopsCount;
   private GlobalEntitlement primaryGE;

   public GlobalEntitlement(String id) {
      this.id = id;
   }

   public String getId() {
      return id;
   }

   public List<String> getMembers() {
      return members;
   }

   public List<String> getLocalDesktops() {
      return localDesktops;
   }

   public int getRemoteDesktopsCount() {
      return remoteDesktopsCount;
   }

   public GlobalEntitlement getPrimaryGE() {
      return primaryGE;
   }

   public List<String> getAssignedPods() {
      return assignedPods;
   }
}
