// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

/** The managed object types of the VC server's networks. */
public class MoConstants {

   public static boolean isNetworkType(String type) {
      return "Network".equals(type);
   }

   public static boolean isDVSNetworkType(String type) {
      return "DistributedVirtualPortgroup".equals(type);
   }

   public static boolean isOpaqueNetworkType(String type) {
      return "OpaqueNetwork".equals(type);
   }
}
