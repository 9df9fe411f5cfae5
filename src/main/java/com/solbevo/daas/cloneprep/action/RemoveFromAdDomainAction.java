/*
 * Deletes a machine's computer account from the AD domain. When the AD spec is the unknown
 * sentinel it only warns, and when it is the unmanaged sentinel it only logs; in both cases it
 * reports success. An AdFault becomes a failed result. The action runs synchronously with no VC
 * callback. After the result is set it removes the stored AD connection spec for the machine and
 * notifies the task that it is ready.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.ad.AdUtil;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.service.AdFault;
import com.solbevo.daas.cloneprep.workflowengine.Task;

import org.apache.commons.lang3.StringUtils;

/**
 * An action to delete a computer account from ad domain.
 */
public class RemoveFromAdDomainAction extends AdAction {
   private static final CPLogger logger = new CPLogger(RemoveFromAdDomainAction.class);

   private final String machineName;
   private final boolean isLinuxVm;

   public RemoveFromAdDomainAction(Task parentTask, AdConfig.AdConnectionSpec adConnSpec, String machineName,
                                   boolean isLinuxVm) {
      super(parentTask, adConnSpec);

      Assert.notNull(adConnSpec, "adConnSpec cannot be null.");
      Assert.that(!StringUtils.isEmpty(machineName), "machineName cannot be null or empty.");

      logger.debug("Creating RemoveFromAdDomainAction for task {}. machineName:{}, AD {}.", parentTask,
            machineName, getAdConnParamStr());

      this.machineName = machineName;
      this.isLinuxVm = isLinuxVm;

      mSharesNum = 5;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      // The action takes no input and must not run once it has been canceled.
      Assert.that(actionParams == null, "ActionInParams must be null");
      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");

      if (logger.isDebugEnabled()) {
         logger.debug("Executing RemoveFromAdDomainAction for task " + getParentTask());
      }

      try {
         // The specs are compared by identity against the shared sentinel constants, so only those
         // exact objects skip the deletion.
         if (adSpec == AdUtil.UNKNOWN_AD_ACCT_SPEC) {
            // if AD info is unknown, we log a warning but do not fail the action.
            logger.warn("Unable to remove AD account for machine " + machineName + ". AD information unavailable");
         } else if (adSpec == AdUtil.UNMANAGED_AD_ACCT_SPEC) {
            // if VM is not managed by AD, we are not going to delete it from AD.
            if (logger.isDebugEnabled()) {
               logger.debug("Skip removal of unmanaged AD account for machine " + machineName);
            }
         } else {
            adService.deleteComputerAccount(adSpec, machineName, isLinuxVm);
         }

         // Reached on all three branches when no AdFault is thrown, so the skipped cases also
         // count as success.
         setSuccessResult();
      } catch (AdFault e) {
         String message = String.format("Error: fail to execute RemoveFromAdDomainAction, AD domain:%s, machineName:%s",
                 getAdDomain(), machineName);
         logger.warn(message);
         if (logger.isDebugEnabled()) {
            // Append stack trace only in debug mode.
            logger.debug(message, e);
         }

         // The fault is converted to a CPException and stored as the failure; it is not rethrown.
         setFailedResult(toCPException(e));
      }

      // Runs after both success and AdFault, so the stored spec for this machine is dropped either
      // way before the task is notified.
      Task.removeAdConnectionSpec(machineName);
      notifyTaskReady();
   }

   /**
    * Builds the cleanup failure message from the VM name and the AD domain, passing the base class
    * message as a further argument.
    */
   @Override
   public String getCleanupFailureMessage(String vmName) {
      return String.format("Failed to remove VM with name '%s' from AD domain" +
                     " '%s'while trying to clean-up. {1}",
              vmName, getAdDomain(), super.getCleanupFailureMessage(vmName));
   }
}
