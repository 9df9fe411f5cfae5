// Stand-in for the pod federation service (no registry serves it): the other pods and the global directory are hosts; written from its callers.
package com.vmware.vdi.linkedmode.data;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/** The pods of the federation; this pod is the only one known here. */
public class TopologyManager {

   public Pod getCurrentPod() {
      try {
         return new Pod(InetAddress.getLocalHost().getHostName());
      } catch (UnknownHostException e) {
         return new Pod("localhost");
      }
   }

   /** The home site assignments of the users for the entitlement, kept in the global directory. */
   public List<GlobalMapping.HomeSiteMapping> getHomeSiteAssignments(List<String> userSids, String geCn) {
      return new ArrayList<>();
   }
}
