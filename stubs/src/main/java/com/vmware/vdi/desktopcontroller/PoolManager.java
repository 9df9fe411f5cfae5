// Stand-in for the product's desktop controller (no registry serves it): the desktop controller and its VC servers are hosts; written from its callers.
package com.vmware.vdi.desktopcontroller;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The desktop controller's drivers and settings. */
public class PoolManager {
   private static final PoolManager INSTANCE = new PoolManager();

   /** Extra worker threads for bulk API calls, per processor. */
   public int bulkAPIThreads = 1;

   private final Map<String, VirtualCenterDriver> vcDrivers = new ConcurrentHashMap<>();

   /** The driver of a capacity provider of the cloud desktop service. */
   public static class AmazonWorkspaceDriver {
      private final String region;

      AmazonWorkspaceDriver(String region) {
         this.region = region;
      }

      public String getRegion() {
         return region;
      }
   }

   public static PoolManager GetPoolManager() {
      return INSTANCE;
   }

   public VirtualCenterDriver GetVirtualCenterDriver(String vcDn) {
      return vcDrivers.computeIfAbsent(vcDn, VirtualCenterDriver::new);
   }

   /** No capacity provider is configured here; the default region of the cloud SDK is used. */
   public AmazonWorkspaceDriver GetAmazonWorkspaceDriver(String capacityProviderDn) {
      return new AmazonWorkspaceDriver(System.getProperty("aws.region", "us-east-1"));
   }

   public boolean isADLookupEnabled() {
      return true;
   }

   public boolean isServerInDesktopModeAllowed() {
      return false;
   }

   /** The storage policy used when no VM storage policy is chosen. */
   public String getDefaultStoragePolicy() {
      return "vSAN Default Storage Policy";
   }
}
