/*
 * Creates a computer account for one machine in a given AD container through the inherited AD
 * service, then reports success or failure to the parent task. The password comes from the
 * six-argument constructor. If that constructor was not used, it comes from the ExecuteParam
 * passed to execute, which stores it in the field. The AD controller returned by the service is
 * kept for getConnectedAdController.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.StringUtil;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.service.AdFault;
import com.solbevo.daas.cloneprep.workflowengine.Task;

import org.apache.commons.lang3.StringUtils;

/**
 * An action to create a computer account in an AD domain.
 */
public class AddToAdDomainAction extends AdAction {

   /**
    * Carries the machine password into execute when the action was built without one.
    */
   public static class ExecuteParam implements ActionInParam {

      private final String password;

      public ExecuteParam(String password) {
         this.password = password;
      }

      public String getPassword() {
         return password;
      }
   }

   private static final CPLogger logger = new CPLogger(AddToAdDomainAction.class);
   private final String containerDn;
   private final String machineName;
   private final String machineDescription;
   /**
    * Set by the six-argument constructor; otherwise taken from ExecuteParam on the first execute.
    * For that reason it is not final.
    */
   private String machinePassword;
   /**
    * The controller value returned by createComputerAccount. It stays null until a call succeeds.
    */
   private String connectedAdController;

   public AddToAdDomainAction(
         Task parentTask,
         AdConfig.AdConnectionSpec adConnSpec,
         String containerDn,
         String machineName,
         String machineDescription) {
      super(parentTask, adConnSpec);
      Assert.notNull(adConnSpec, "AdConnectionSpec cannot be null.");
      Assert.notNull(adConnSpec.adConnId, "AdConnectionId cannot be null.");
      // containerDn and machineName must both be non-empty. machineDescription may be null and
      // then becomes an empty string.
      Assert.that(!StringUtils.isEmpty(containerDn), "containerDn cannot be null or empty.");
      Assert.that(!StringUtils.isEmpty(machineName), "machineName cannot be null or empty.");
      logger.debug(
            "Creating AddToAdDomainAction for task {}. machineName:{}, AD {}, containerDn:{}.",
            parentTask,
            machineName,
            getAdConnParamStr(),
            containerDn);
      this.containerDn = containerDn;
      this.machineName = machineName;
      this.machineDescription = StringUtil.nullToEmpty(machineDescription);
      mSharesNum = 5;
   }

   public AddToAdDomainAction(
         Task parentTask,
         AdConfig.AdConnectionSpec adConnSpec,
         String containerDn,
         String machineName,
         String password,
         String machineDescription) {
      // The five-argument constructor does the shared checks first. This constructor then requires
      // a non-empty password, which makes ExecuteParam optional in execute.
      this(parentTask, adConnSpec, containerDn, machineName, machineDescription);
      Assert.that(!StringUtils.isEmpty(password), "password cannot be null or empty.");
      this.machinePassword = password;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.that(
            getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");
      logger.debug("Executing AddToAdDomainAction for task " + this.getParentTask());

      // A password from the constructor takes precedence. ExecuteParam is read, and required, only
      // when no password was given, and its password is not checked for emptiness.
      if (this.machinePassword == null) {
         Assert.notNull(actionParams, "ActionInParam is null");
         // A wrong parameter type throws a CPException here rather than failing an assertion.
         if (!(actionParams instanceof AddToAdDomainAction.ExecuteParam param)) {
            throw new CPException(
                  "Unexpected ActionInParam type. Expected: "
                        + AddToAdDomainAction.ExecuteParam.class.getName()
                        + ", actual: "
                        + actionParams.getClass().getName());
         }
         this.machinePassword = param.getPassword();
      }

      try {
         this.connectedAdController =
               adService.createComputerAccount(
                     adSpec, containerDn, machineName, machinePassword, machineDescription);
         this.setSuccessResult();
      } catch (AdFault e) {
         String message = String.format(
               "Error: fail to execute AddToAdDomainAction. AD domain FQDN:%s, containerDn:%s, machineName:%s",
               this.adSpec.adConnId.fqdn, containerDn, machineName);
         logger.warn(message);
         if (logger.isDebugEnabled()) {
            logger.debug(message, e);
         }
         setFailedResult(toCPException(e));
      }

      // Runs after both success and AdFault, so the parent task is notified either way. Any other
      // exception leaves the method before this line.
      notifyTaskReady();
   }

   public String getConnectedAdController() {
      return connectedAdController;
   }
}
