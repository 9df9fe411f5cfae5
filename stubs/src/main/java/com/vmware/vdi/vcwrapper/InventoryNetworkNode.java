// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NetworkSummary;

import java.util.EnumSet;
import java.util.Set;

/** A network or port group. */
public class InventoryNetworkNode extends InventoryNode {

   public enum IncompatibleReason {
      DVS_UPLINK_PORT, NOT_CONFIGURED_ON_ALL_HOSTS, VMC_NETWORK;
   }

   private final Set<IncompatibleReason> incompatibleReasons = EnumSet.noneOf(IncompatibleReason.class);
   private NetworkSummary summary;
   private String networkKey;
   private String unescapedName;
   private boolean dVSPortGroupNode;
   private String portGroupType;
   private int maxPortCount;
   private ManagedObjectReference dVS;

   public InventoryNetworkNode(ManagedObjectReference mor, String name, String path) {
      super(mor, name, path);
   }

   public Set<IncompatibleReason> getIncompatibleReasons() {
      return incompatibleReasons;
   }

   public NetworkSummary getSummary() {
      return summary;
   }

   public String getNetworkKey() {
      return networkKey;
   }

   public String getUnescapedName() {
      return unescapedName;
   }

   public boolean isDVSPortGroupNode() {
      return dVSPortGroupNode;
   }

   public String getPortGroupType() {
      return portGroupType;
   }

   public int getMaxPortCount() {
      return maxPortCount;
   }

   public ManagedObjectReference getDVS() {
      return dVS;
   }

   void setUnescapedName(String unescapedName) {
      this.unescapedName = unescapedName;
   }

   void setSummary(NetworkSummary summary) {
      this.summary = summary;
   }
}
