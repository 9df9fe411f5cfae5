/*
 * Sets a new password on an existing computer account in an AD domain. The constructor checks the
 * connection spec, machine name and password, all of which stay fixed for the action's lifetime.
 * execute ignores its argument and calls adService.resetComputerAccountPassword synchronously,
 * recording the controller that performed the reset. It then sets success, or on AdFault a failed
 * result built from the fault, and afterwards calls notifyTaskReady.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.AdFault;
import com.vmware.daas.cloneprep.workflowengine.Task;

import org.apache.commons.lang3.StringUtils;

public class ResetAdDomainPasswordAction extends AdAction {

    private static final CPLogger logger = new CPLogger(ResetAdDomainPasswordAction.class);

    private final String machineName;
    private final String machinePassword;

    /**
     * FQDN of domain controller that got successfully connected to and performed password reset.
     */
    private String connectedAdController;

    public ResetAdDomainPasswordAction(
            Task parentTask,
            AdConfig.AdConnectionSpec adConnSpec,
            String machineName,
            String password)
    {
        // The superclass receives the spec before the null checks below run.
        super(parentTask, adConnSpec);
        Assert.notNull(adConnSpec, "AdConnectionSpec cannot be null.");
        Assert.notNull(adConnSpec.adConnId, "AdConnectionId cannot be null.");

        String fqdn = adConnSpec.adConnId.fqdn;
        Assert.that(
                !StringUtils.isEmpty(machineName),
                "machineName cannot be null or empty.");
        Assert.that(
                !StringUtils.isEmpty(password),
                "password cannot be null or empty.");

        logger.debug("Creating ResetAdDomainPasswordAction for task {}. machineName:{}, AD {}.",
                parentTask,
                machineName,
                getAdConnParamStr());

        this.machineName = machineName;
        this.machinePassword = password;
        mSharesNum = 5;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        // Executing an action already marked Canceled fails the assertion.
        Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");

        logger.debug("Executing ResetAdDomainPasswordAction for task " + getParentTask());

        try {
            // This is a blocking call that returns the FQDN of the domain controller that
            // performed the reset.
            this.connectedAdController = adService.resetComputerAccountPassword(
                    adSpec,
                    machineName,
                    machinePassword);
            setSuccessResult();
        } catch(AdFault e) {
            String message = String.format(
                    "Error: fail to execute ResetAdDomainPasswordAction. AD domain FQDN:%s, machineName:%s",
                    adSpec.adConnId.fqdn,
                    machineName);
            logger.warn(message);
            if (logger.isDebugEnabled()) logger.debug(message, e);
            setFailedResult(toCPException(e));
        }

        // Called after both outcomes so the parent task learns that the action has completed.
        notifyTaskReady();
    }

    /**
     * Null until an execute call succeeds.
     */
    public String getConnectedAdController() {
        return this.connectedAdController;
    }
}
