// Stand-in for the cloud-driver model type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.clouddriver.base.model;

/**
 * Names the VM an operation is on, by id or computer name.
 */
public class VmInfo {
   private String computerName;
   private String id;
   private String snapshotId;

   public String getComputerName() {
      return computerName;
   }

   public void setComputerName(String computerName) {
      this.computerName = computerName;
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getSnapshotId() {
      return snapshotId;
   }

   public void setSnapshotId(String snapshotId) {
      this.snapshotId = snapshotId;
   }
}
