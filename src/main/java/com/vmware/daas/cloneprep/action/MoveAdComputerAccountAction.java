package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.AdFault;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;

/*****************************************************************************
 * This class implements an action to move an existing AD computer account
 * on Microsoft Active Directory (AD).
 * 
 *
 *****************************************************************************/
public class MoveAdComputerAccountAction extends AdAction {
   /** The Logger *. */
   private static final Logger logger = Logger.getLogger(MoveAdComputerAccountAction.class);

   // new RDN of container
   private final String targetContainerRdn;
   // computer account name
   private final String accountName;
   // whether a failed move fails the action
   private final boolean haltOnFailure;
   
   /**
    * Holds the fault from the most recent failed move attempt. It is read when a failure halts the
    * action.
    */
   AdFault adFault;
   
   /*************************************************************************
    * The execution input parameters for starting the action.
    * 
    */
   public static class ExecuteParam implements ActionInParam {
      private String preferredDC;
      private String preferredSite;

      public ExecuteParam(String preferredSite, String preferredDC) {
         this.preferredSite = preferredSite;
         this.preferredDC = preferredDC;
      }
      
      public String getPreferredDC() {
         return preferredDC;
      }
      
      public String getPreferredSite() {
         return preferredSite;
      }
   }
   
   /*************************************************************************
    * Constructor of MoveAdComputerAccountAction. It tries to move a computer
    * account in AD.
    * 
    * @param parentTask
    *           - The task creating this action.
    * @param adConnSpec
    *           - AD connection information.
    * @param targetContainerRdn
    *           - containerRdn in AD.
    * @param accountName
    *           - AD computer account name.
    * @param haltOnFailure
    *           - whether the task should be halted if the move fails.
    *****************************************************************************/
   public MoveAdComputerAccountAction(Task parentTask,
         AdConfig.AdConnectionSpec adConnSpec,
         String targetContainerRdn, String accountName,
         boolean haltOnFailure) {
      super(parentTask, adConnSpec);
      Assert.notNull(adConnSpec, "AdConnectionSpec cannot be null.");
      Assert.notNull(adConnSpec.adConnId, "AdConnectionId cannot be null.");
      Assert.that(!StringUtils.isEmpty(targetContainerRdn),
            "containerDn cannot be null or empty.");
      Assert.that(!StringUtils.isEmpty(accountName),
            "accountName cannot be null or empty.");
      if (logger.isDebugEnabled()) {
         logger.debug("Creating MoveAdComputerAccountAction for task {}. targetContainerRdn:{}, accountName:{}",
               parentTask, targetContainerRdn, accountName);
      }
      this.targetContainerRdn = targetContainerRdn;
      this.accountName = accountName;
      this.haltOnFailure = haltOnFailure;
      // Five shares, since the move completes within execute().
      this.mSharesNum = 5;
   }

   /*************************************************************************
    * Moves the computer account using the current AD connection settings.
    *
    * @return true if the move succeeded; false otherwise.
    *****************************************************************************/
   private boolean moveAdComputerAccountWrapper() {
      // Returns false only after an AdFault. Any other exception propagates to the caller.
      boolean bRet = false;
      try {
         this.adService.moveComputerAccount(this.adSpec, targetContainerRdn, accountName);
         bRet = true;
      } catch (AdFault e) {
         String message = "Error: fail to execute MoveAdComputerAccountAction. "
               + "AD domain FQDN:" + this.adSpec.adConnId.fqdn
               + ", containerDn:" + targetContainerRdn
               + ", accountName:" + accountName;
         logger.error(message, e);
         this.adFault = e;
      }
   
      return bRet;
   }
   
   /*************************************************************************
    * Moves the computer account, trying the preferred DC first and then the
    * preferred site.
    * 
    * @param preferredDc
    * @param preferredSite
    * @return true if the move succeeded; false otherwise.
    *****************************************************************************/
   private boolean moveComputerAccount(String preferredDc, String preferredSite) {
      // Use preferred DC to move computer account.
      if (StringUtils.isNotEmpty(preferredDc)) {
         // Set domain controllers to the preferred DC.
         this.adSpec.adConnId.domainControllers = new String[]{preferredDc};
         // These assignments change adSpec.adConnId in place, and the change remains after this
         // method returns.
         logger.debug("Using preferred DC {} for task {}.", preferredDc, getParentTask());
         if (moveAdComputerAccountWrapper()) {
            return true;
         }
      } 
      
      // Use preferred site name to move computer account.
      if (StringUtils.isNotEmpty(preferredSite)) {
         // The site is set and the explicit DC list cleared, so the AD service discovers a
         // controller within that site.
         this.adSpec.adConnId.site = preferredSite;
         // Must clear the domainController to allow AD service to do auto discovery.
         this.adSpec.adConnId.domainControllers = null;
         logger.debug("Using preferred site {} for task {}.", preferredSite, getParentTask());
         if (moveAdComputerAccountWrapper()) {
            return true;
         }
      } 

      // If the preferred DC and site is not specified, use default DCs or site.
      if (StringUtils.isEmpty(preferredDc) && StringUtils.isEmpty(preferredSite)) {
         if (moveAdComputerAccountWrapper()) {
            return true;
         }
      }

      // Every path that reaches here has made at least one attempt and caught an AdFault, so
      // adFault is non-null.
      return false;
   }
   
   /*************************************************************************
    * {@inheritDoc}
    *****************************************************************************/
   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled,
            "Executing a canceled action.");
      Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: " +
            actionParams.getClass().getName());

      ExecuteParam inParam = (ExecuteParam) actionParams;
      logger.debug("Executing MoveAdComputerAccountAction for task {}.", getParentTask());

      // When haltOnFailure is false, a failed move still ends in success, and the failure shows
      // only in the log.
      if (!moveComputerAccount(inParam.getPreferredDC(), 
            inParam.getPreferredSite()) && haltOnFailure) {
         // adFault is non-null here, because moveComputerAccount returns false only after a caught
         // AdFault.
         setFailedResult(toCPException(adFault));
         notifyTaskReady();
         return;
      }

      setSuccessResult();
      notifyTaskReady();
   }
}
