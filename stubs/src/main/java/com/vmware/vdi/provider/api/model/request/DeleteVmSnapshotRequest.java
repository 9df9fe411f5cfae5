// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.request;

/**
 * Deletes the snapshots the VM specs name, or all of them.
 */
public class DeleteVmSnapshotRequest extends VmRequest {
   private boolean deleteAllSnapshots;

   public boolean isDeleteAllSnapshots() {
      return deleteAllSnapshots;
   }

   public void setDeleteAllSnapshots(boolean deleteAllSnapshots) {
      this.deleteAllSnapshots = deleteAllSnapshots;
   }
}
