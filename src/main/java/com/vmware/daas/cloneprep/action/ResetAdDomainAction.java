/*
 * Resets a computer account in an AD domain under a given container. The password is either fixed
 * at construction or supplied when execute runs. The four-argument constructor leaves the password
 * null, and the first execute then reads it from ExecuteParam. execute calls
 * adService.resetComputerAccount synchronously and stores the FQDN of the domain controller that
 * handled the reset. It marks the action succeeded, or turns an AdFault into a failed result, and
 * in both cases then calls notifyTaskReady.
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

public class ResetAdDomainAction extends AdAction {

    private static final CPLogger logger = new CPLogger(ResetAdDomainPasswordAction.class);

    /**
     * Container DN and machine name are both required to be non-empty and stay fixed for the
     * action's lifetime.
     */
    private final String containerDn;
    private final String machineName;
    /**
     * Null until the five-argument constructor or an execute call sets it; once set, later execute
     * calls reuse it and ignore their argument.
     */
    private String machinePassword;

    /**
     * FQDN of domain controller that got successfully connected to and performed the account reset.
     */
    private String connectedAdController;

    /**
     * Leaves the password unset, so execute must receive an ExecuteParam. The superclass
     * constructor runs before the spec and connection id are checked here.
     */
    public ResetAdDomainAction(
            final Task parentTask,
            final AdConfig.AdConnectionSpec adConnSpec,
            String containerDn,
            String machineName) {
        super(parentTask, adConnSpec);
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
            Task parentTask,
            AdConfig.AdConnectionSpec adConnSpec,
            String containerDn,
            String machineName,
            String password)
    {
        // Chains to the four-argument constructor and then requires a non-empty password, which
        // lets execute skip reading its argument.
        this(parentTask, adConnSpec, containerDn, machineName);
        Assert.that(
                !StringUtils.isEmpty(password),
                "password cannot be null or empty.");
        this.machinePassword = password;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        // Running an action whose result is already Canceled is rejected by assertion.
        Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");

        // actionParams is only examined here, so it may be null when the password came from the
        // constructor. ExecuteParam does not check its password, so whatever it holds is passed on
        // as is.
        if (machinePassword == null) {
            Assert.notNull(actionParams, "ActionInParam is null");
            Assert.that(actionParams instanceof ResetAdDomainAction.ExecuteParam,
                "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
            ResetAdDomainAction.ExecuteParam param = ((ResetAdDomainAction.ExecuteParam) actionParams);
            machinePassword = param.getPassword();
        }

        logger.debug("Executing ResetAdDomainPasswordAction for task " + getParentTask());

        try {
            // This is a blocking call that returns the FQDN of the controller that reset the
            // account, passing a fixed account description.
            this.connectedAdController = adService.resetComputerAccount(
                    adSpec,
                    containerDn,
                    machineName,
                    machinePassword,
                    "Account created for VMware Instant Clone."
            );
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

        // Reached after both success and AdFault, so the parent task is told the action has
        // finished either way.
        notifyTaskReady();
    }

    public String getConnectedAdController() {
        return this.connectedAdController;
    }

    /**
     * Returns null if the four-argument constructor was used and execute has not yet run.
     */
    public String getMachinePassword() {
        return machinePassword;
    }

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
