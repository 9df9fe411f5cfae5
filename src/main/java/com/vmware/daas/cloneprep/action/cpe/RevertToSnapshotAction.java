/*
 * Reverts one clone VM to the snapshot with the given id using a single provider call, and the
 * inherited provider callback reports completion. The constructor asserts that the connection, the
 * snapshot id and the VmInfoSpec are non-null, and it takes its share count from the snapshot
 * entry of cpeActionShares.
 */
package com.vmware.daas.cloneprep.action.cpe;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.workflowengine.Task;

public class RevertToSnapshotAction extends CpeAction {
   private static final CPLogger logger = new CPLogger(RevertToSnapshotAction.class);

   private final VmInfoSpec vmInfoSpec;
   private final int cloneIndex;
   private final String snapshotId;

   public RevertToSnapshotAction(Task parentTask,
                                 IProviderConnection providerConnection,
                                 VmInfoSpec vmInfoSpec,
                                 int cloneIndex,
                                 String snapshotId) {
      super(parentTask, providerConnection);
      // These checks run after super has already received the connection, so a null connection is
      // caught here rather than before the base constructor.
      Assert.notNull(providerConnection, "providerConnection is null");
      Assert.notNull(snapshotId, "snapshotMoId is null");
      Assert.notNull(vmInfoSpec, "vmInfoSpec is null");
      this.snapshotId = snapshotId;
      this.vmInfoSpec = vmInfoSpec;
      this.cloneIndex = cloneIndex;
      logger.debug("Creating a new RevertToSnapshotAction for Task {}", parentTask);

      this.mSharesNum = cpeActionShares.getSnapshotVmShares();
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      logger.debug("Executing action {}", this);
      // There is no power-state check or cancel assertion here; the provider's outcome goes
      // straight to the callback.
      providerConnection.revertSnapshot(vmInfoSpec, cloneIndex, snapshotId, providerCallback);
   }
}
