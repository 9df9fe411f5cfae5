/*
 * Prepares an internal template VM from a priming spec by running a list of workflow actions.
 * Depending on the spec and provider, the steps are: create or reset an AD computer account,
 * create VM containers, clone the VM and read its info, remove vTPM, power it on, wait for
 * shutdown, then turn it into a template or snapshot it. The constructor resolves names and the
 * provider connection and passes build()'s list to addActionLinks. Pre- and post-callbacks pass
 * values between actions through instance fields, such as the password, domain controller and
 * VmInfo. Progress readers poll resourceContext and resourceProgressState, which those callbacks
 * fill in and advance.
 */
package com.vmware.daas.cloneprep.task;

import com.vmware.daas.cloneprep.action.AddToAdDomainAction;
import com.vmware.daas.cloneprep.action.ResetAdDomainAction;
import com.vmware.daas.cloneprep.action.cpe.CreateCloneAction;
import com.vmware.daas.cloneprep.action.cpe.CreateSnapshotAction;
import com.vmware.daas.cloneprep.action.cpe.CreateTemplateAction;
import com.vmware.daas.cloneprep.action.cpe.CreateVmContainerAction;
import com.vmware.daas.cloneprep.action.cpe.GetVmInfoAction;
import com.vmware.daas.cloneprep.action.cpe.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.cpe.UpdateVtpmAction;
import com.vmware.daas.cloneprep.action.cpe.WaitForShutdownVmAction;
import com.vmware.daas.cloneprep.ad.AdOperation;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.PrimeResourceProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.CpeUtil;
import com.vmware.daas.cloneprep.common.util.InputSpecUtil;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.TemplateVmSpec;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.providersubsystem.ProviderConnectionFactory;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.PrimeResourcesProgress;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.TemplateSpec;
import com.vmware.daas.cloneprep.workflowengine.Action;
import com.vmware.daas.cloneprep.workflowengine.ActionLink;
import com.vmware.daas.cloneprep.workflowengine.LockManager;
import com.vmware.daas.cloneprep.workflowengine.ProgressRegisterableTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Exposes its progress through PrimeResourceProgressUpdateable by returning the live
 * resourceContext object and the current state field.
 */
public class PrimeResourcesTask extends ProgressRegisterableTask implements PrimeResourceProgressUpdateable {

    private static final CPLogger logger = new CPLogger(PrimeResourcesTask.class);
    /**
     * Resolved once in the constructor from the spec's connection spec and asserted non-null;
     * every action built here shares it.
     */
    final IProviderConnection providerConnection;
    private final ResourcePrimingSpec primeSpec;

    private final PrimeResourcesProgress.ResourceContext resourceContext;
    /**
     * Not final: post-callbacks move it from QUEUED to RUNNING, then to CUSTOMIZING, while the
     * actions run.
     */
    private PrimeResourcesProgress.ResourceProgressState resourceProgressState;

    /**
     * Decides whether the AD account step is added and whether computer name, domain controller
     * and password are copied into the resource context.
     */
    private final boolean useClonePrep;
    private final String itMachineName;
    /**
     * Set only when useClonePrep is true, so it stays null for SysPrep customization.
     */
    private String itComputerName;
    /**
     * Null until the get-info post-callback runs; the snapshot and template pre-callbacks read it
     * at execution time, after that step has filled it.
     */
    private VmInfo itVmInfo;
    private final boolean isLinuxOs;
    /**
     * Filled by the AD pre-callback just before the account action executes, not when the links
     * are built.
     */
    private String machinePassword;
    private String preferredDcName;

    /**
     * Must be assigned before build() runs, because build() compares it with NONE. If it were
     * still null, NONE.equals(null) would be false and the container steps would be added anyway.
     */
    private final TemplateSpec.VmContainerType vmContainerType;


    public PrimeResourcesTask(Request request, ResourcePrimingSpec primeSpec) throws CPException {
        super(request);

        this.primeSpec = primeSpec;
        this.providerConnection = ProviderConnectionFactory.getInstance()
                .getProviderConnection(primeSpec.providerConnSpec);
        Assert.notNull(providerConnection, "providerConnection is null");
        this.resourceContext = new PrimeResourcesProgress.ResourceContext();

        this.resourceProgressState = PrimeResourcesProgress.ResourceProgressState.QUEUED;

        // With no name in the spec, a generated internal template name is used, and every VM spec
        // built below uses this same value.
        if (primeSpec.itMachineName != null) {
            this.itMachineName = primeSpec.itMachineName;
        } else {
            this.itMachineName = Util.generateInternalTemplateName();
        }

        this.useClonePrep = InputSpecUtil.isClonePrepCustomization(primeSpec.guestCustSpec);
        if (useClonePrep) {
            if (primeSpec.itComputerName != null) {
                this.itComputerName = primeSpec.itComputerName;
            } else {
                // Falls back to a computer account name derived from the template spec name.
                this.itComputerName = CpeUtil.generateComputerAccountName(primeSpec.templateSpec.name);
            }
        }

        // Fixed to false here; it only feeds the AD password generator.
        this.isLinuxOs = false;
        this.vmContainerType = providerConnection.getHypervisorCapabilities().getSupportedVmContainerType();

        // Runs after every field that build() reads has been set: itMachineName, useClonePrep,
        // itComputerName and vmContainerType.
        addActionLinks(build());

        // The inter-task lock is keyed by the internal template UUID plus this class.
        LockManager.InterTaskLock lock = LockManager.createInternalTemplateCpeOperationLock(primeSpec.itMachineUUID, this.getClass());
        this.setCpeInterTaskLock(lock);

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        // Shares are totalled from the actions added just above, so this must follow
        // addActionLinks.
        taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
        this.setTaskState(taskDo);
    }

    /**
     * Create computer account in AD domain
     */
    private ActionLink createActionLinkForAddAdAcct() {
        final String machineDescription = "Horizon Internal Template account. Can be deleted if VM " + itMachineName
                + " does not exist on the capacity provider";

        // The password is created at execution time and stored in the field, so
        // buildItResourceContext can later copy it into the progress context.
        PreActionExecute preAction = () -> {
            machinePassword = AdOperation.generateComputerAccountDomainPassword(isLinuxOs);
            return new AddToAdDomainAction.ExecuteParam(machinePassword);
        };

        AddToAdDomainAction createAdAcctAction = new AddToAdDomainAction(this, primeSpec.adConnSpec,
                primeSpec.adConnSpec.containerPath, itComputerName, machineDescription);

        // Records which domain controller the action used; the get-info step later copies it into
        // the context.
        PostActionExecute postAction = (inheritAction) -> {
            preferredDcName = createAdAcctAction.getConnectedAdController();
        };

        return new ActionLink(createAdAcctAction, preAction, postAction, null);
    }

    /**
     * Reset password of pre-created computer account
     */
    private ActionLink createActionLinkToResetComputerAccount() {

        // Same password flow as the create-account path; only the action differs, and it takes no
        // description.
        PreActionExecute preAction = () -> {
            machinePassword = AdOperation.generateComputerAccountDomainPassword(isLinuxOs);
            return new ResetAdDomainAction.ExecuteParam(machinePassword);
        };

        ResetAdDomainAction resetAdDomainAction = new ResetAdDomainAction(this, primeSpec.adConnSpec,
                primeSpec.adConnSpec.containerPath, itComputerName);

        PostActionExecute postAction = (inheritAction) -> {
            preferredDcName = resetAdDomainAction.getConnectedAdController();
        };

        return new ActionLink(resetAdDomainAction, preAction, postAction, null);
    }

    /**
     * Create VM container folder for internal VMs
     */
    private ActionLink createActionLinkToCreateInternalVmContainer() {
        // Uses the "InternalVMs" variant of the template spec; the info, vTPM, power-on, wait and
        // snapshot steps use the same container.
        TemplateSpec templateSpec = CpeUtil.getTemplateSpecForVmContainer(primeSpec.templateSpec, "InternalVMs");

        CreateVmContainerAction createInternalVmContainerAction =
                new CreateVmContainerAction(this, providerConnection, templateSpec);

        PostActionExecute postAction = (inheritAction) -> {
            // This callback only exists when the provider supports containers; otherwise the state
            // stays QUEUED until the get-info step sets CUSTOMIZING.
            resourceProgressState = PrimeResourcesProgress.ResourceProgressState.RUNNING;
        };

        return new ActionLink(createInternalVmContainerAction, null, postAction, null);
    }

    /**
     * Create one vm folder which can be used by pool VMs
     */
    private ActionLink createActionLinkToCreatePoolVmContainer() {
        TemplateSpec templateSpec = CpeUtil.getTemplateSpecForVmContainer(primeSpec.templateSpec, "PoolVMs");
        CreateVmContainerAction createPoolVmContainerAction =
                new CreateVmContainerAction(this, providerConnection, templateSpec);
        return new ActionLink(createPoolVmContainerAction, null, null, null);
    }


    /**
     * Create internal template VM using the customization specification provided
     */
    private ActionLink createActionLinkToCreateInternalTemplate() {
        CloneProvisioningSpec provSpec = CpeUtil.buildCloneProvisioningSpec(primeSpec, itMachineName);
        // Only the first single-clone spec of the built provisioning spec is cloned here.
        CreateCloneAction createCloneAction = new CreateCloneAction(this, providerConnection,
                provSpec, provSpec.singleCloneSpecs[0], true);

        ActionLink actionLink = new ActionLink(createCloneAction ,null, null, null);
        return actionLink;
    }

    /**
     * Get Internal template VM information
     */
    private ActionLink createActionLinkToGetInternalTemplateInfo() {
        VmInfoSpec itVmInfoSpec = CpeUtil.buildVmInfoSpec(CpeUtil.getTemplateSpecForVmContainer(primeSpec.templateSpec, "InternalVMs"), primeSpec.itMachineUUID, itMachineName);
        GetVmInfoAction getVmInfoAction = new GetVmInfoAction(this, providerConnection, itVmInfoSpec, 0);

        PostActionExecute postAction = new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction) {
                // Stores the info first, because buildItResourceContext reads this field. The AD
                // steps sit earlier in the list, so the password and DC name are already set.
                itVmInfo = getVmInfoAction.getVmInfo();
                buildItResourceContext();
                resourceProgressState = PrimeResourcesProgress.ResourceProgressState.CUSTOMIZING;
            }
        };

        return new ActionLink(getVmInfoAction, null, postAction, null);
    }

    /*
     * Remove vTPM from the internal template VM.
     */
    private ActionLink constructActionLinkToRemoveVtpm() {
        TemplateSpec templateSpec = CpeUtil.getTemplateSpecForVmContainer(primeSpec.templateSpec, "InternalVMs");
        UpdateVtpmAction updateVtpmAction = new UpdateVtpmAction(this, providerConnection,
                templateSpec, itMachineName, false);
        return new ActionLink(updateVtpmAction, null, null, null);
    }

    /**
     * Start internal template VM
     */
    private ActionLink createActionLinkToPowerOnInternalTemplate() {
        ClonePowerSpec itVmPowerSpec = CpeUtil.buildClonePowerSpec(CpeUtil.getTemplateSpecForVmContainer(primeSpec.templateSpec, "InternalVMs"), primeSpec.itMachineUUID, itMachineName);
        PowerOnVmAction powerOnVmAction = new PowerOnVmAction(this, providerConnection, itVmPowerSpec, 0, false);
        ActionLink actionLink = new ActionLink(powerOnVmAction, null, null, null);
        return actionLink;
    }

    /**
     * Copies the template's identity, networks and, for ClonePrep, AD details into the shared
     * context. It returns early on null info, which leaves the context untouched, or on null
     * networks, which sets only name and moid.
     */
    private void buildItResourceContext() {
        if (itVmInfo == null) {
            logger.error("IT {} VmInfo is null. Failed to build resource context for progress reporting",
                    new Object[]{primeSpec.itMachineUUID});
            return;
        }

        this.resourceContext.internalTemplateName = itVmInfo.name;
        this.resourceContext.internalTemplateMoid = itVmInfo.moid;

        if (itVmInfo.networks == null) {
            logger.error("IT {} network info is null. Failed to set network info in resource context",
                    new Object[]{primeSpec.itMachineUUID});
            return;
        }

        // The array is sized to the network list and filled by index; for example, two networks
        // give two entries, each with that network's moid and mac.
        PrimeResourcesProgress.ResourceContext.Network[] cxtNetworks = new PrimeResourcesProgress.ResourceContext.Network[itVmInfo.networks.size()];
        for (int i = 0; i < itVmInfo.networks.size(); i++) {
            cxtNetworks[i] = new PrimeResourcesProgress.ResourceContext.Network();
            cxtNetworks[i].moid = itVmInfo.networks.get(i).moid;
            cxtNetworks[i].mac = itVmInfo.networks.get(i).mac;
        }
        this.resourceContext.internalTemplateNetworks = cxtNetworks;

        if (useClonePrep) {
            this.resourceContext.internalTemplateComputerName = itComputerName;
            this.resourceContext.preferredDcName = preferredDcName;
            this.resourceContext.machinePassword = machinePassword;
        }
    }

    /**
     * Wait for shutdown of internal template VM
     */
    private ActionLink createActionLinkToWaitForShutdownInternalTemplate() {
        // All values are in milliseconds: 30 s initial wait, 15 min overall wait, 15 s between
        // checks.
        final int DEFAULT_INITIAL_WAIT_TIME_IN_MILLI = 30 * 1000;
        final int DEFAULT_WAIT_TIME_IN_MILLI = 15 * 60 * 1000;
        final int DEFAULT_SLEEP_TIME_IN_MILLI = 15 * 1000;

        VmInfoSpec itVmInfoSpec = CpeUtil.buildVmInfoSpec(CpeUtil.getTemplateSpecForVmContainer(primeSpec.templateSpec, "InternalVMs"), primeSpec.itMachineUUID, itMachineName);
        WaitForShutdownVmAction waitForShutdownVmAction = new WaitForShutdownVmAction(this, providerConnection, itVmInfoSpec, 0, DEFAULT_INITIAL_WAIT_TIME_IN_MILLI, DEFAULT_WAIT_TIME_IN_MILLI, DEFAULT_SLEEP_TIME_IN_MILLI);

        return new ActionLink(waitForShutdownVmAction, null, null, null);
    }

    /**
     * Take VM snapshot of internal template VM
     */
    private ActionLink createActionLinkToSnapshotInternalTemplate() {
        // The lambda reads itVmInfo when it runs, not when the link is built, so it sees the value
        // set by the get-info step.
        PreActionExecute preAction = () -> {
            return new CreateSnapshotAction.ExecuteParam(itVmInfo);
        };
        VmInfoSpec itVmInfoSpec = CpeUtil.buildVmInfoSpec(CpeUtil.getTemplateSpecForVmContainer(primeSpec.templateSpec, "InternalVMs"), primeSpec.itMachineUUID, itMachineName);
        CreateSnapshotAction createSnapshotAction = new CreateSnapshotAction(this, providerConnection, itVmInfoSpec, 0, "Horizon-base-snapshot");
        return new ActionLink(createSnapshotAction, preAction, null, null);
    }

    private ActionLink createActionLinkToCreateTemplate() throws CPException {
        // This local shadows the field and uses the template container type rather than the VM
        // container type.
        TemplateSpec.VmContainerType vmContainerType = providerConnection.getHypervisorCapabilities()
                .getSupportedTemplateContainerType();

        TemplateVmSpec templateVmSpec = CpeUtil.buildTemplateVmSpecForItVm(primeSpec, vmContainerType, true);
        PreActionExecute preAction = () -> {
            return new CreateTemplateAction.ExecuteParam(itVmInfo);
        };
        CreateTemplateAction createTemplateAction = new CreateTemplateAction(this, providerConnection, templateVmSpec);

        return new ActionLink(createTemplateAction, preAction, null, null);
    }

    public List<ActionLink> build() throws CPException {
        List<ActionLink> actionLinks = new ArrayList<>();

        logger.info("Preparing Internal Template VM {} for {} customization",
                new Object[]{itMachineName, useClonePrep ? "ClonePrep" : "SysPrep"});
        /*
         * Sequence of actions to be performed to create the internal template VM and snapshot or template it
         */

        if (useClonePrep) {
            // A pre-created account only has its password reset; otherwise a new computer account
            // is created.
            if (primeSpec.usePreCreatedItComputerAccount) {
                actionLinks.add(createActionLinkToResetComputerAccount());
            } else {
                actionLinks.add(createActionLinkForAddAdAcct());
            }
        }

        if (!TemplateSpec.VmContainerType.NONE.equals(vmContainerType)) {
            // provider supports VM containers
            actionLinks.add(createActionLinkToCreateInternalVmContainer());
            actionLinks.add(createActionLinkToCreatePoolVmContainer());
        }

        actionLinks.add(createActionLinkToCreateInternalTemplate());
        actionLinks.add(createActionLinkToGetInternalTemplateInfo());

        actionLinks.add(constructActionLinkToRemoveVtpm());
        actionLinks.add(createActionLinkToPowerOnInternalTemplate());
        actionLinks.add(createActionLinkToWaitForShutdownInternalTemplate());

        // Exactly one final step is added: conversion to a template when the provider primes to
        // templates, otherwise a base snapshot.
        if (providerConnection.getHypervisorCapabilities().isPrimeToTemplate()) {
            actionLinks.add(createActionLinkToCreateTemplate());
        } else {
            actionLinks.add(createActionLinkToSnapshotInternalTemplate());
        }

        return actionLinks;
    }

    @Override
    public PrimeResourcesProgress.ResourceContext getResourceContext() {
        return resourceContext;
    }

    @Override
    public PrimeResourcesProgress.ResourceProgressState getProgressState() {
        return resourceProgressState;
    }
}
