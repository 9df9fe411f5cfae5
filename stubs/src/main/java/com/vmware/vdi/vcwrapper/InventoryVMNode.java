// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualHardware;

import java.util.ArrayList;
import java.util.List;

/** A virtual machine or template. */
public class InventoryVMNode extends InventoryNode {

   public enum IncompatibleReason {
      GRID_UNSUPPORTED, IC_MASTER_IMAGE, INSTANT_CLONE, INSTANT_INTERNAL, IN_USE, IN_USE_IN_VC, NO_SNAPSHOTS,
      SVI_LINKED_CLONE, SVI_MASTER_IMAGE, SVI_REPLICA, UNSUPPORTED_DESKTOP_GUEST_OS, UNSUPPORTED_FARM_GUEST_OS;
   }

   private final List<IncompatibleReason> incompatibleReasons = new ArrayList<>();
   private String guestId;
   private String guestFullName;
   private int numberOfVmNetworks;
   private String hardwareVersion;
   private String gRIDvGPUType;
   private VirtualHardware virtualHardware;

   public InventoryVMNode(ManagedObjectReference mor, String name, String path) {
      super(mor, name, path);
   }

   public List<IncompatibleReason> getIncompatibleReasons() {
      return incompatibleReasons;
   }

   public String getGuestId() {
      return guestId;
   }

   public String getGuestFullName() {
      return guestFullName;
   }

   public int getNumberOfVmNetworks() {
      return numberOfVmNetworks;
   }

   public String getHardwareVersion() {
      return hardwareVersion;
   }

   public String getGRIDvGPUType() {
      return gRIDvGPUType;
   }

   public VirtualHardware getVirtualHardware() {
      return virtualHardware;
   }

   /** The kind of network the VM's adapters use: "NONE" without adapters. */
   public String getVmNetworkType(InventoryVMNode node) {
      return node.numberOfVmNetworks == 0 ? "NONE" : "STANDARD";
   }

   void setGuest(String guestId, String guestFullName, int numberOfVmNetworks) {
      this.guestId = guestId;
      this.guestFullName = guestFullName;
      this.numberOfVmNetworks = numberOfVmNetworks;
   }
}
