/*
 * Deletes a VM's computer account from its Active Directory domain, or skips the deletion when no
 * AD details are known or the account is unmanaged. The machine name and Linux flag are fixed in
 * the constructor. execute chooses a path by comparing adSpec with two AdUtil sentinel values. An
 * AdFault becomes a failed result, and every other outcome is recorded as success. Both of these
 * paths then drop the machine's AD connection spec from Task and notify the task.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.ad.AdUtil;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.AdFault;
import com.vmware.daas.cloneprep.workflowengine.Task;

import org.apache.commons.lang3.StringUtils;

/**
 * Removes a VM's computer account from its AD domain.
 */
public class RemoveFromAdDomainAction extends AdAction {
   private static final CPLogger logger = new CPLogger(RemoveFromAdDomainAction.class);

   /**
    * Name of the computer account to delete; the constructor rejects null or empty.
    */
   private final String machineName;

   /**
    * Passed to deleteComputerAccount along with the spec and name.
    */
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
      this.mSharesNum = 5;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {

      // The action takes all its input from the constructor, so any parameter object is rejected.
      Assert.that(actionParams == null, "ActionInParams must be null");

      // Executing an action whose result is already Canceled is refused.
      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");

      if (logger.isDebugEnabled()) {
         logger.debug("Executing RemoveFromAdDomainAction for task " + getParentTask());
      }

      try {
         // adSpec is compared by identity with the sentinel constants, so only those exact
         // instances take the skip paths.
         if (adSpec == AdUtil.UNKNOWN_AD_ACCT_SPEC) {
            logger.warn("Unable to remove AD account for machine " + machineName + ". AD information unavailable");
         } else if (adSpec == AdUtil.UNMANAGED_AD_ACCT_SPEC) {
            // Unmanaged VDIs can skip AD since we do not join them to the any
            // domain.
            if (logger.isDebugEnabled()) {
               logger.debug("Skip removal of unmanaged AD account for machine " + machineName);
            }
         } else {
            adService.deleteComputerAccount(adSpec, machineName, isLinuxVm);
         }
         // Reached on all three paths, so unknown AD information, which is only warned about,
         // still counts as success.
         setSuccessResult();
      } catch (AdFault e) {
         String message = String.format("Error: fail to execute RemoveFromAdDomainAction, AD domain:%s, machineName:%s",
               getAdDomain(), machineName);
         logger.warn(message);
         if (logger.isDebugEnabled()) {
            logger.debug(message, e);
         }
         // The AD fault is converted to a CPException and recorded as the failed result; it is not
         // thrown.
         setFailedResult(toCPException(e));
      }
      // Runs after both success and AdFault; any other exception leaves execute before this point.
      Task.removeAdConnectionSpec(machineName);
      // Tells the parent task that this action has finished, whatever the result.
      notifyTaskReady();
   }

   @Override
   public String getCleanupFailureMessage(String vmName) {
      // For vmName vm1 this reads "Failed to remove VM with name 'vm1' from AD domain '<domain>'
      // while trying to clean-up. " followed by the base class message.
      return String.format("Failed to remove VM with name '%s' from AD domain '%s'" + " while trying to clean-up. %s",
            vmName, getAdDomain(), super.getCleanupFailureMessage(vmName));
   }

}
