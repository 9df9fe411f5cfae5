/*
 * Holds one VM network adapter's MAC address and network moid.
 */
package com.vmware.daas.cloneprep.model.cpe;

public class VmResourceInfo {
   public static class VmNetworkSpec {
      public String macAddress;
      public String nwMoid;
   }
}
