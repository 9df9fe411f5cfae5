// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.vcwrapper;

import java.util.List;

public class InventoryNetworkNode {

   public enum IncompatibleReason {
      DVS_UPLINK_PORT, NOT_CONFIGURED_ON_ALL_HOSTS, VMC_NETWORK;
   }
   public Object getMor() { return null; }
   public Object getSummary() { return null; }
   public String getNetworkKey() { return null; }
   public Object getUnescapedName() { return null; }
   public List<Object> getIncompatibleReasons() { return null; }
   public boolean isDVSPortGroupNode() { return false; }
   public Object getPortGroupType() { return null; }
   public Object getMaxPortCount() { return null; }
   public Object getDVS() { return null; }
}
