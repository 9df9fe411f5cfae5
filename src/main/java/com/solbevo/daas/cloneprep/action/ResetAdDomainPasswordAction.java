/*
 * Resets the password of an existing AD computer account by calling
 * adService.resetComputerAccountPassword with the connection spec, machine name and a password
 * fixed at construction. execute ignores its argument and runs the call synchronously. It records
 * success or a CPException-wrapped AdFault, then notifies the task. The domain controller that
 * answered can be read afterwards.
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

public class ResetAdDomainPasswordAction extends AdAction {
    private static final CPLogger logger = new CPLogger(ResetAdDomainPasswordAction.class);
    private final String machineName;
    /**
     * Final and required to be non-empty, so every execute sends the same password.
     */
    private final String machinePassword;
    private String connectedAdController;

    public ResetAdDomainPasswordAction(
            final Task parentTask,
            final AdConfig.AdConnectionSpec adConnSpec,
            String machineName,
            String password) {
        super(parentTask, adConnSpec);
        Assert.notNull(adConnSpec, "AdConnectionSpec cannot be null.");
        Assert.notNull(adConnSpec.adConnId, "AdConnectionId cannot be null.");

        String fqdn = adConnSpec.adConnId.fqdn;

        Assert.that(!StringUtils.isEmpty(machineName), "machineName cannot be null or empty.");
        // Unlike ResetAdDomainAction, the password is mandatory here and cannot be supplied later
        // through an ExecuteParam.
        Assert.that(!StringUtils.isEmpty(password), "password cannot be null or empty.");

        logger.debug("Creating ResetAdDomainPasswordAction for task {}. machineName:{}, AD {}.",
                parentTask, machineName, getAdConnParamStr());

        this.machineName = machineName;

        this.machinePassword = password;

        this.mSharesNum = 5;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        // A canceled action fails this assertion instead of contacting AD.
        Assert.that(
                this.getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");

        logger.debug("Executing ResetAdDomainPasswordAction for task {}", getParentTask());

        // actionParams is not read; all inputs come from fields set in the constructor.
        try {
            this.connectedAdController = adService.resetComputerAccountPassword(
                    this.adSpec,
                    this.machineName,
                    this.machinePassword);
            this.setSuccessResult();
        } catch (AdFault e) {
            String message = String.format(
                    "Error: fail to execute ResetAdDomainPasswordAction. AD domain FQDN:%s, machineName:%s",
                    adSpec.adConnId.fqdn, this.machineName);
            logger.warn(message);
            if (logger.isDebugEnabled()) {
                logger.debug(message, e);
            }
            this.setFailedResult(toCPException(e));
        }

        this.notifyTaskReady();
    }

    /**
     * Null until an execute call succeeds.
     */
    public String getConnectedAdController() {
        return this.connectedAdController;
    }
}
