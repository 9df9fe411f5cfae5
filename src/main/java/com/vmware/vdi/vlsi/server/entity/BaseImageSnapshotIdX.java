/*
 * Builds the id of a snapshot of a base image VM by nesting the VM's id. The VM's hierarchy parts
 * are flattened into this id's hierarchy, and the snapshot path is appended. Parsing reverses
 * this, rebuilding the VirtualCenterIdX and BaseImageVmIdX from the first three parts, so
 * getVirtualCenterId depends on baseImageVmId being set.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;

import java.util.Arrays;
import java.util.List;

/**
 * Id of a snapshot of a base image VM: the parts of the VM's id (VC, VM path, VM moid) and the
 * snapshot's path, then the snapshot's moid.
 */
public class BaseImageSnapshotIdX extends LocalEntityIdX implements BaseImageSnapshotId {
   private static final long serialVersionUID = 1L;
   private BaseImageVmIdX baseImageVmId;
   private String snapshotPath;

   @Override
   protected String getEntityType() {
      return "BaseImageSnapshot";
   }

   public BaseImageSnapshotIdX(BaseImageVmIdX baseImageVmId, String snapshotPath, String snapshotMoid) {
      // For example, a VM id with VC id "vc-1", path "/dc/vm/base" and moid "vm-1", plus snapshot
      // path "/s1" and moid "snapshot-2", gives hierarchy [vc-1, /dc/vm/base, vm-1, /s1] and
      // internal id snapshot-2.
      super(Arrays.asList(baseImageVmId.getVirtualCenterId().getInternalId(),
                          baseImageVmId.getVmPath(),
                          baseImageVmId.getVmMoid(),
                          snapshotPath),
            snapshotMoid);
      this.baseImageVmId = baseImageVmId;
      this.snapshotPath = snapshotPath;
   }

   public BaseImageSnapshotIdX(BaseImageSnapshotId id) {
      super(id);
   }

   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      if (typeHierarchy.size() != 4) {
         throw new IllegalArgumentException("Malformed entity id hierarchy: " + typeHierarchy);
      }
      this.baseImageVmId = new BaseImageVmIdX(new VirtualCenterIdX(typeHierarchy.get(0)),
                                              typeHierarchy.get(1),
                                              typeHierarchy.get(2));
      this.snapshotPath = typeHierarchy.get(3);
   }

   public BaseImageVmIdX getBaseImageVmId() {
      return baseImageVmId;
   }

   public VirtualCenterIdX getVirtualCenterId() {
      return baseImageVmId.getVirtualCenterId();
   }

   public String getSnapshotPath() {
      return snapshotPath;
   }
}
