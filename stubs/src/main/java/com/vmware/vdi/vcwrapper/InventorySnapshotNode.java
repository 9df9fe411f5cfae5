// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineConfigInfo;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

/** A snapshot of a VM. */
public class InventorySnapshotNode extends InventoryNode {

   public enum IncompatibleReason {
      NOT_POWERED_OFF, INSTANT_CLONE_INCOMPATIBLE_VM_HW_VER;
   }

   private final Set<IncompatibleReason> incompatibleReasons = EnumSet.noneOf(IncompatibleReason.class);
   private Integer snapshotId;
   private String description;
   private Date createTime;
   private String gRIDvGPUType;
   private VirtualMachineConfigInfo config;

   public InventorySnapshotNode(ManagedObjectReference mor, String name, String path) {
      super(mor, name, path);
   }

   public Set<IncompatibleReason> getIncompatibleReasons() {
      return incompatibleReasons;
   }

   public Integer getSnapshotId() {
      return snapshotId;
   }

   public String getDescription() {
      return description;
   }

   public Date getCreateTime() {
      return createTime;
   }

   public String getGRIDvGPUType() {
      return gRIDvGPUType;
   }

   public VirtualMachineConfigInfo getConfig() {
      return config;
   }

   void setSnapshot(Integer snapshotId, String description, Date createTime) {
      this.snapshotId = snapshotId;
      this.description = description;
      this.createTime = createTime;
   }
}
