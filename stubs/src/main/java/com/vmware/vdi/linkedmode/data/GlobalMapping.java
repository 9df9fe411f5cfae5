// Stand-in for the pod federation service (no registry serves it): the other pods and the global directory are hosts; written from its callers.
package com.vmware.vdi.linkedmode.data;

public class GlobalMapping {

   /** A home site assigned to a user or group, for all entitlements or one. */
   public static class HomeSiteMapping {
      private final String id;
      private final String userSID;
      private final String globalEntitlementDN;

      public HomeSiteMapping(String id, String userSID, String globalEntitlementDN) {
         this.id = id;
         this.userSID = userSID;
         this.globalEntitlementDN = globalEntitlementDN;
      }

      public String getId() {
         return id;
      }

      public String getUserSID() {
         return userSID;
      }

      public String getGlobalEntitlementDN() {
         return globalEntitlementDN;
      }
   }
}
