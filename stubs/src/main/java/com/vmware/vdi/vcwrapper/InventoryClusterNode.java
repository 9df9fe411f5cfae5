// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vim25.ManagedObjectReference;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** A cluster or standalone host. */
public class InventoryClusterNode extends InventoryNode {

   public enum IncompatibleReason {
      ALL_HOSTS_DISCONNECTED, DVS_UPLINK_PORT, ESX51_TOO_MANY_HOSTS32, ESX65_TOO_MANY_HOSTS64, GRID_UNSUPPORTED,
      IC_MASTER_IMAGE, INSTANT_CLONE, INSTANT_INTERNAL, IN_USE, IN_USE_IN_VC, NOT_ACCESSIBLE_TO_HOSTS,
      NOT_CONFIGURED_ON_ALL_HOSTS, NOT_DHCP, NOT_GRID_VGPU_TYPE_COMPATIBLE, NOT_HOMOGENEOUS_40,
      NOT_INSTANT_CLONE_COMPATIBLE, NOT_INSTANT_CLUSTER, NOT_NATIVE_SNAPSHOT_COMPATIBLE, NOT_POWERED_OFF,
      NOT_STORAGE_ACCELERATOR_COMPATIBLE, NOT_VSAN_COMPATIBLE, NOT_WINDOWS, NO_ESX51_TOO_MANY_HOSTS8, NO_HOST,
      NO_SNAPSHOTS, NO_VMFS5_TOO_MANY_HOSTS8, REPLICA_FOLDER, SVI_LINKED_CLONE, SVI_MASTER_IMAGE, SVI_REPLICA,
      UNSUPPORTED_DESKTOP_GUEST_OS, UNSUPPORTED_FARM_GUEST_OS, UNSUPPORTED_OS, VMC_NETWORK,
      VMFS5_TOO_MANY_HOSTS32, VMFS6_TOO_MANY_HOSTS64;
   }

   private final Set<IncompatibleReason> incompatibleReasons = EnumSet.noneOf(IncompatibleReason.class);
   private boolean clusterNode;
   private List<String> supportedGRIDvGPUTypes;

   public InventoryClusterNode(ManagedObjectReference mor, String name, String path) {
      super(mor, name, path);
   }

   public Set<IncompatibleReason> getIncompatibleReasons() {
      return incompatibleReasons;
   }

   public boolean isClusterNode() {
      return clusterNode;
   }

   public List<String> getSupportedGRIDvGPUTypes() {
      return supportedGRIDvGPUTypes;
   }

   void setClusterNode(boolean clusterNode) {
      this.clusterNode = clusterNode;
      this.supportedGRIDvGPUTypes = new java.util.ArrayList<>();
   }
}
