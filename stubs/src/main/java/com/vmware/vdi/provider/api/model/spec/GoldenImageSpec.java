// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.spec;

/**
 * The image (a VM, optionally at a snapshot) that templates are made from.
 */
public class GoldenImageSpec {
   private String pid;
   private SnapshotSpec snapshotSpec;
   private GoldenImageSpec parent;

   public String getPid() {
      return pid;
   }

   public void setPid(String pid) {
      this.pid = pid;
   }

   public void setSnapshotSpec(SnapshotSpec snapshotSpec) {
      this.snapshotSpec = snapshotSpec;
   }

   public void setParent(GoldenImageSpec parent) {
      this.parent = parent;
   }
}
