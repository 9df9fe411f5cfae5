/*
 * Resets a computer account in Active Directory under a given container and sets its password. It
 * does this by calling adService.resetComputerAccount with the connection spec, container DN,
 * machine name and password. The password comes either from the five-argument constructor or, when
 * none was given, from the ExecuteParam passed to execute. Unlike the VC actions, this one
 * completes synchronously: execute records success or a failure converted to CPException, then
 * calls notifyTaskReady. Afterwards callers can read the domain controller that handled the call
 * and the password that was used.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.service.AdFault;
import com.solbevo.daas.cloneprep.workflowengine.Task;

import org.apache.commons.lang3.StringUtils;

public class ResetAdDomainAction extends AdAction {
    private static final CPLogger logger = new CPLogger(ResetAdDomainPasswordAction.class);
    private final String containerDn;
    private final String machineName;
    /**
     * Not final: set by the five-argument constructor, or filled from ExecuteParam on the first
     * execute and then reused on later calls.
     */
    private String machinePassword;
    /**
     * Set from the return value of resetComputerAccount; stays null if that call fails.
     */
    private String connectedAdController;

    public ResetAdDomainAction(
            final Task parentTask,
            final AdConfig.AdConnectionSpec adConnSpec,
            String containerDn,
            String machineName) {
        super(parentTask, adConnSpec);
        // Both the spec and its adConnId must be non-null, and the checks below reject empty
        // strings as well as null for containerDn and machineName.
        Assert.notNull(adConnSpec, "AdConnectionSpec cannot be null.");
        Assert.notNull(adConnSpec.adConnId, "AdConnectionId cannot be null.");

        String fqdn = adConnSpec.adConnId.fqdn;

        Assert.that(!StringUtils.isEmpty(containerDn), "containerDn cannot be null or empty.");
        Assert.that(!StringUtils.isEmpty(machineName), "machineName cannot be null or empty.");

        logger.debug("Creating ResetAdDomainAction for task {}. machineName:{}, AD {}, containerDn:{}.",
            parentTask, machineName, getAdConnParamStr(), containerDn);

        this.containerDn = containerDn;

        this.machineName = machineName;

        this.mSharesNum = 5;
    }

    public ResetAdDomainAction(
            final Task parentTask,
            final AdConfig.AdConnectionSpec adConnSpec,
            String containerDn,
            String machineName,
            String password) {
        // All validation of the shared arguments happens in the four-argument constructor; this
        // one additionally requires a non-empty password.
        this(parentTask, adConnSpec, containerDn, machineName);
        Assert.that(!StringUtils.isEmpty(password), "password cannot be null or empty.");
        machinePassword = password;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        // An action whose result is Canceled fails this assertion instead of contacting AD.
        Assert.that(
            this.getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");

        logger.debug("Executing ResetAdDomainPasswordAction for task {}", getParentTask());

        // actionParams is required only when no password was supplied at construction; otherwise
        // it is ignored and may be null. For example, an action built with password p1 uses p1 on
        // execute(null).
        if (machinePassword == null) {
            Assert.notNull(actionParams, "ActionInParam is null");

            Assert.that(actionParams instanceof ResetAdDomainAction.ExecuteParam,
                "ActionInParam is of the wrong type: " + actionParams.getClass().getName());

            ResetAdDomainAction.ExecuteParam param = ((ResetAdDomainAction.ExecuteParam) actionParams);
            // Whatever the ExecuteParam holds becomes the stored password and is later returned by
            // getMachinePassword.
            machinePassword = param.getPassword();
        }
        try {
            this.connectedAdController = adService.resetComputerAccount(
                this.adSpec, this.containerDn, this.machineName, this.machinePassword, "Account created for Horizon Instant Clone.");
            this.setSuccessResult();
        } catch (AdFault e) {
            String message = String.format(
                "Error: fail to execute ResetAdDomainPasswordAction. AD domain FQDN:%s, machineName:%s",
                adSpec.adConnId.fqdn, this.machineName);
            // The warning carries only the domain and machine name; the stack trace is logged at
            // debug level.
            logger.warn(message);
            if (logger.isDebugEnabled()) {
                logger.debug(message, e);
            }
            this.setFailedResult(toCPException(e));
        }

        // Reached after both the success and the AdFault path, so the parent task is notified once
        // the result is set.
        this.notifyTaskReady();
    }

    public String getConnectedAdController() {
        return this.connectedAdController;
    }

    public String getMachinePassword() {
        return machinePassword;
    }

    /**
     * The password is not validated here; execute uses it only when the action has no password of
     * its own.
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

}
