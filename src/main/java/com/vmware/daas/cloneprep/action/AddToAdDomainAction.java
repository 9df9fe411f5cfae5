/*
 * Creates a computer account for a machine in an Active Directory container through adService and
 * records which domain controller took the request. The machine password comes either from the
 * six-argument constructor or, if that was not used, from an ExecuteParam passed to execute. On
 * success the action sets a success result. An AdFault is logged and turned into a failed result.
 * In both of those outcomes notifyTaskReady is called afterwards.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.StringUtil;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.AdFault;
import com.vmware.daas.cloneprep.workflowengine.Task;

import org.apache.commons.lang3.StringUtils;

public class AddToAdDomainAction extends AdAction {
    private static final CPLogger logger = new CPLogger(AddToAdDomainAction.class);

    private final String containerDn;
    private final String machineName;
    private final String machineDescription;
    /**
     * Not final because the five-argument constructor leaves it null and execute fills it in
     * later.
     */
    private String machinePassword;

    /**
     * Filled by a successful createComputerAccount call; stays null if execute fails or has not
     * run.
     */
    private String connectedAdController;

    public static class ExecuteParam implements ActionInParam {

        private final String password;

        public ExecuteParam(String password) {
            this.password = password;
        }

        public String getPassword() {
            return password;
        }
    }

    /**
     * This form takes no password, so execute must receive an ExecuteParam carrying one.
     */
    public AddToAdDomainAction(Task parentTask, AdConfig.AdConnectionSpec adConnSpec, String containerDn, String machineName,
                               String machineDescription) {
        super(parentTask, adConnSpec);
        Assert.notNull(adConnSpec, "AdConnectionSpec cannot be null.");
        Assert.notNull(adConnSpec.adConnId, "AdConnectionId cannot be null.");
        Assert.that(!StringUtils.isEmpty(containerDn), "containerDn cannot be null or empty.");
        Assert.that(!StringUtils.isEmpty(machineName), "machineName cannot be null or empty.");
        logger.debug("Creating AddToAdDomainAction for task {}. machineName:{}, AD {}, containerDn:{}.",
                parentTask, machineName, getAdConnParamStr(), containerDn);
        this.containerDn = containerDn;
        this.machineName = machineName;
        // A null description becomes an empty string before it reaches createComputerAccount.
        this.machineDescription = StringUtil.nullToEmpty(machineDescription);
        mSharesNum = 5;
    }

    /**
     * The password is required and must be non-empty here, which lets execute ignore its argument.
     */
    public AddToAdDomainAction(Task parentTask, AdConfig.AdConnectionSpec adConnSpec, String containerDn, String machineName,
                               String password, String machineDesc) {
        super(parentTask, adConnSpec);

        Assert.notNull(adConnSpec, "AdConnectionSpec cannot be null.");
        Assert.notNull(adConnSpec.adConnId, "AdConnectionId cannot be null.");
        Assert.that(!StringUtils.isEmpty(containerDn), "containerDn cannot be null or empty.");
        Assert.that(!StringUtils.isEmpty(machineName), "machineName cannot be null or empty.");
        Assert.that(!StringUtils.isEmpty(password), "password cannot be null or empty.");

        logger.debug("Creating AddToAdDomainAction for task {}. machineName:{}, AD {}, containerDn:{}.",
                parentTask, machineName, getAdConnParamStr(), containerDn);
        this.containerDn = containerDn;
        this.machineName = machineName;
        this.machinePassword = password;
        this.machineDescription = StringUtil.nullToEmpty(machineDesc);
        mSharesNum = 5;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");

        logger.debug("Executing AddToAdDomainAction for task " + getParentTask());

        // The password is taken from the parameter only when none is set yet. Because it is
        // stored, a later execute on the same action reuses it.
        if (this.machinePassword == null) {
            Assert.notNull(actionParams, "ActionInParam is null");
            // The pattern variable param is bound only when the type check passes, so the throw
            // branch covers both wrong types and the read below.
            if (!(actionParams instanceof AddToAdDomainAction.ExecuteParam param)) {
                throw new CPException("Unexpected ActionInParam type. Expected: "
                        + AddToAdDomainAction.ExecuteParam.class.getName()
                        + ", actual: " + actionParams.getClass().getName());
            }
            this.machinePassword = param.getPassword();
        }
        try {
            this.connectedAdController = adService.createComputerAccount(adSpec, containerDn, machineName,
                    machinePassword, machineDescription);
            setSuccessResult();
        } catch (AdFault e) {
            String message = String.format("Error: fail to execute AddToAdDomainAction. " +
                    "AD domain FQDN:%s, containerDn:%s, machineName:%s",
                    adSpec.adConnId.fqdn, containerDn, machineName);
            // The warning carries no stack trace; the exception is logged only at debug level.
            logger.warn(message);
            if (logger.isDebugEnabled()) {
                logger.debug(message, e);
            }
            // The AdFault is converted so the failure is stored as a CPException result instead of
            // being thrown.
            setFailedResult(toCPException(e));
        }
        // Reached after success or an AdFault. The CPException for a wrong parameter type is
        // thrown earlier and skips this call.
        notifyTaskReady();
    }

    public String getConnectedAdController() {
        return connectedAdController;
    }
}
