/*
 * Wraps one provider vTPM update as a CpeAction. The constructor stores the template, clone name
 * and flag and sets the share count. execute then hands those same values, with providerCallback,
 * to the provider connection instead of returning a result.
 */
package com.vmware.daas.cloneprep.action.cpe;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.service.TemplateSpec;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * Turns vTPM on or off, following enableVtpm. The clone is named by cloneName, not by an index.
 */
public class UpdateVtpmAction extends CpeAction {
   private static final CPLogger logger = new CPLogger(UpdateVtpmAction.class);

   final TemplateSpec templateSpec;
   final String cloneName;
   final boolean enableVtpm;

   public UpdateVtpmAction(Task parentTask,
                           IProviderConnection providerConnection,
                           TemplateSpec templateSpec,
                           String cloneName,
                           boolean enableVtpm) {
      super(parentTask, providerConnection);
      this.templateSpec = templateSpec;
      this.cloneName = cloneName;
      this.enableVtpm = enableVtpm;
      logger.debug("Creating a new UpdateVtpmAction for Task {}", parentTask);

      // The share count comes from cpeActionShares with no argument, unlike ShutdownVmAction,
      // whose count depends on its wait time.
      this.mSharesNum = cpeActionShares.getUpdateVtpmShares();
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      // Only the Canceled result is rejected. Any other prior result passes this check, so the
      // update is sent again.
      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled,
       "Executing a canceled action.");

      logger.debug("Executing action {}", this);
      // No null checks are made on templateSpec or cloneName here. The outcome arrives through
      // providerCallback.
      providerConnection.updateVtpm(templateSpec, cloneName, enableVtpm, providerCallback);
   }
}
