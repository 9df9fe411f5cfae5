/*
 * Computes a proposed set of internal VMs from an existing view, a lookup spec and a priming
 * behavior, synchronously inside execute with no vCenter task. The spec and behavior are fixed and
 * non-null from construction, while the existing view arrives per call in ExecuteParam. execute
 * tries the generator up to three times, stores the result for getProposedView and reports Success
 * or the last CPException through the action's callback.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

public class ProposeInternalVmsAction extends VcAction {
   public static class ExecuteParam implements ActionInParam {
      private final InternalVmViewGenerator.ExistingInternalVmView existingView;

      public ExecuteParam(InternalVmViewGenerator.ExistingInternalVmView view) {
         Assert.notNull(view, "ExistingInternalVmView is null");
         existingView = view;
      }

      public InternalVmViewGenerator.ExistingInternalVmView getExistingInternalVmView() {
         return existingView;
      }
   }

   private static final CPLogger logger = new CPLogger(ProposeInternalVmsAction.class);

   private final InternalVmLookupSpec lookupSpec;
   private final InternalVmViewGenerator.PRIME_BEHAVIOR behavior;
   /**
    * Assigned only after a generation succeeds, so a failed execute leaves any earlier value in
    * place and the first failure leaves it null.
    */
   private InternalVmViewGenerator.ProposedInternalVmView proposedView;

   public ProposeInternalVmsAction(Task parentTask, IVcConnection vcConnection,
      InternalVmLookupSpec lookupSpec, InternalVmViewGenerator.PRIME_BEHAVIOR behavior, String rpMoid) {
      super(parentTask, vcConnection, rpMoid);
      Assert.notNull(lookupSpec, "InternalVmLookupSpec is null");
      this.lookupSpec = lookupSpec;
      Assert.notNull(behavior, "Priming Behavior is required.");
      this.behavior = behavior;
      this.mSharesNum = 1;
   }

   public InternalVmViewGenerator.ProposedInternalVmView getProposedView() {
      return proposedView;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null parameter passed.");

      Assert.that(
         actionParams instanceof ExecuteParam,
         "actionParams is of the wrong type: " + actionParams.getClass().getName(),
         new Object[0]
      );

      ExecuteParam param = (ExecuteParam) actionParams;
      // Checked again here because the parameter could come from a subclass of ExecuteParam.
      Assert.notNull(param.getExistingInternalVmView(), "ExistingInternalVmView is not set");

      if (logger.isTraceEnabled()) {
         logger.trace("ProposeInternalVmsAction.execute.param.getExistingInternalVmView(): \n"
                  + param.getExistingInternalVmView());
      }
      int i = 0;
      int retryMax = 3;
      // Post-increment gives at most three attempts: the checks 0<3, 1<3 and 2<3 pass and the loop
      // body sees i as 1, 2 and 3.
      while (i++ < retryMax) {
         try {
            this.proposedView = InternalVmViewGenerator.generateProposedInternalVmView(
               vcConnection, param.getExistingInternalVmView(), lookupSpec, behavior
            );
            if (logger.isTraceEnabled()) {
               logger.trace("proposedView: \n" + proposedView);
            }
            // Success is reported synchronously with null data, and break stops further attempts.
            vcCallback.invoke(VcTaskStatus.Success, null);
            break;
         } catch (CPException e) {
            logger.error("Failed to generate proposed internal VMs", e);
            // Only the third failure is reported; earlier ones are logged and retried at once with
            // no delay, and exceptions other than CPException leave execute uncaught.
            if (i == retryMax) {
               vcCallback.invoke(VcTaskStatus.Error, e);
            } else {
               logger.info("Retrying prposing internal Vm");
            }
         }
      }
   }
}
