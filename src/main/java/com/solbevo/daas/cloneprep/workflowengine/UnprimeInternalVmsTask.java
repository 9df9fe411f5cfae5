/*
 * Unprimes the internal VMs tied to one master VM. The constructor opens a VC connection from the
 * priming spec and builds a fixed chain of action links. The chain runs an optional
 * template-folder delete, then an internal VM lookup, then the internal template, replica and
 * parent actions, in that order. The three ExecuteMultipleTasksAction fields are the state shared
 * between build, which creates them, and the lookup's post-execute callback, which adds the real
 * sub-tasks to them. Task shares start at an initial value and are recounted from the final action
 * list only when the lookup finds work to do.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.DestroyEntityAction;
import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.callbacks.PostActionExecute;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.solbevo.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.solbevo.daas.cloneprep.internalvm.InternalVmType;
import com.solbevo.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.solbevo.daas.cloneprep.internalvm.PrimeHelper;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.service.AdFault;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.daas.cloneprep.service.VcConfig;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.MoType;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.daas.vimclient.VcVersion;
import com.solbevo.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UnprimeInternalVmsTask extends Task implements ActionListGenerator {

    private static final CPLogger logger = new CPLogger(UnprimeInternalVmsTask.class);

    private final IVcConnection vcConnection;
    private final ServiceEndPoint srvEndpoint;
    private final ResourcePrimingSpec unprimeSpec;
    private final InternalVmLookupSpec lookupSpec;
    private String rpMoid;
    private DebugSettingHelper debugSetting;

    /**
     * Assigned by createDynamicActionLink during build and null until then; the lookup callback
     * appends sub-tasks to these, so build must have run before the lookup action executes.
     */
    private ExecuteMultipleTasksAction dynamicReplicaVmAction;
    private ExecuteMultipleTasksAction dynamicInternalTemplateAction;
    private ExecuteMultipleTasksAction dynamicParentVmAction;

    /**
     * Collects the parent proposals of every replica that gets a sub-task, so parents are queued
     * only for replicas that are actually handled.
     */
    private final PrimeHelper primeHelper = new PrimeHelper();

    public UnprimeInternalVmsTask(
            Request request,
            ResourcePrimingSpec unprimeSpec,
            InternalVmLookupSpec lookupSpec,
            DebugSettingHelper debugSetting
    ) throws CPException {
        super(request);
        Assert.notNull(unprimeSpec, "ResourcePrimingSpec is null");
        this.unprimeSpec = unprimeSpec;
        VcConfig.VcConnectionSpec vcSpec = unprimeSpec.vcConnSpec;
        Assert.notNull(vcSpec, "VcConnectionSpec is null");
        VimClientConfig vcConfig = new VimClientConfig(
                vcSpec.vcConnId.urlEndPoint,
                vcSpec.vcConnId.userName,
                vcSpec.password,
                true,
                vcSpec.sslCertThumbprint,
                vcSpec.sslCertThumbprintAlgo,
                vcSpec.computePolicies,
                vcSpec.featureSet,
                Boolean.TRUE.equals(vcSpec.parentsDisabled)
        );
        // Uses the same VC URL as the connection and is passed to every ExecuteMultipleTasksAction
        // built by this task.
        srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other, unprimeSpec.vcConnSpec.vcConnId.urlEndPoint);
        vcConnection =  VcConnectionFactory.getInstance().getVcConnection(vcConfig);
        Assert.notNull(vcConnection, "vcConnection is null");
        rpMoid = unprimeSpec.computeSpec.resourcePoolMoId;

        Assert.notNull(unprimeSpec.masterVmSpec, "Master VM spec is null");
        Assert.notNull(lookupSpec, "InternalVmLookupSpec is null");
        this.lookupSpec = lookupSpec;

        Assert.notNull(debugSetting, "debugSetting is null");
        Assert.notNull(debugSetting.getEffectiveInput(), "debugSetting effectiveInput is null");
        this.debugSetting = debugSetting;

        // build reads vcConnection, rpMoid, lookupSpec, debugSetting and srvEndpoint, so every one
        // of them must be assigned before this call.
        addActionLinks(build(this.vcConnection.getVcVersion()));
        // The inter-task lock is derived from the master VM core properties that the lookup spec
        // resolves through this connection.
        setInterTaskLock(LockManager.createImageLinkLock(
                InternalVmLookupUtil.getMasterVmCoreProperties(this.vcConnection, lookupSpec), getClass()));

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        // The dynamic actions are not known yet; total shares are recalculated once the lookup has finished.
        taskDo.setTotalShares(Util.getInitialSharesForDynamicTask());

        this.setTaskState(taskDo);
    }

    /**
     * Wraps a single InternalVmLookupTask running in UNPRIME mode in its own action; the
     * post-execute callback is the only place where the three dynamic actions receive real tasks.
     */
    private ActionLink createActionLinkForInternalVmLookup() throws CPException {
        InternalVmLookupTask lookupTask = new InternalVmLookupTask(
                this.getRequest(),
                vcConnection,
                lookupSpec,
                true,
                InternalVmViewGenerator.PRIME_BEHAVIOR.UNPRIME,
                null
        );
        final ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, new InternalVmLookupTask[]{lookupTask}, srvEndpoint);
        ActionLink actionLink = new ActionLink(
                action,
                null,
                new PostActionExecute(){
                    @Override
                    public void invoke(Action inheritAction) throws CPException {
                        // When no priming or debug-state work is found, the dynamic actions keep
                        // only their NoOp placeholders and the initial share count stands.
                        if (InternalVmLookupUtil.workNeededForPriming(
                                vcConnection,
                                lookupTask,
                                debugSetting.isCheckNeededForDebugState())) {
                            // The internal template is handled first, then replicas and their
                            // parents; the shares are then recounted so progress covers the
                            // sub-tasks just added.
                            handleInternalTemplateActionPostLookup(lookupTask);

                            handleReplicaAndParentVmActionPostLookup(lookupTask);

                            taskState.setTotalShares(Util.getTotalShares(getActions()));
                        }
                    }
                },
                null);
        return actionLink;
    }

    /**
     * Only an internal template that already exists is considered. Its AD connection is registered
     * under its host name either way, but the template is queued only when
     * ChangeDebugStateAndDisableMethods reports that a change is needed.
     */
    private void handleInternalTemplateActionPostLookup(InternalVmLookupTask lookupTask) throws CPException {
        CPVirtualMachine it = lookupTask.getExistingInternalTemplate();
        if (it != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Handle internal template action post look up for existing Internal Template VM: " + it.getMoid());
            }

            cacheAdConnectionIfNecessary(it.getComputerHostName(), unprimeSpec.adConnSpec);

            // Binds the requested debug state to this specific template VM for the check and for
            // the sub-task.
            DebugSettingHelper debugHelper = new DebugSettingHelper(this.debugSetting.getEffectiveInput(), it);

            final ChangeDebugStateAndDisableMethods debugUtil = new ChangeDebugStateAndDisableMethods(
                    this,
                    vcConnection,
                    debugHelper,
                    rpMoid);
            if (debugUtil.isChangeDebugStateAndDisabledMethodsNeeded()) {
                UnprimeInternalTemplateTask itTask = new UnprimeInternalTemplateTask(
                    this.getRequest(),
                    vcConnection,
                    unprimeSpec,
                    debugHelper);
                dynamicInternalTemplateAction.addTask(itTask);
            }
        }
    }

    /**
     * A null spec is skipped, and a spec without an id only logs an error; in both cases nothing
     * is registered. Otherwise the spec is registered under the machine name before validation,
     * and an AdFault from validation is logged rather than thrown, so the unprime continues.
     */
    private void cacheAdConnectionIfNecessary(String machineName, final AdConfig.AdConnectionSpec adConnSpec) {
        if (adConnSpec == null) {
            return;
        } else if (adConnSpec.adConnId == null) {
            logger.error("AdConnectionSpec is missing connection id.");
            return;
        }

        addAdConnectionSpec(machineName, adConnSpec);

        // Validate the ad connection
        try {
            ServiceFactory.getInstance().getAdService().validateAdConnection(adConnSpec, adConnSpec.containerPath);
        } catch (AdFault adf) {
            logger.error("Failed to validate Ad Connection. fqdn=" + adConnSpec.adConnId.fqdn);
        }
    }

    /**
     * A replica with a moid is queued when the lookup proposed UNPRIME for it. When debug checking
     * is enabled, it is also queued if its current debug-state string differs from the requested
     * state's name. For example, with ON requested, a replica whose state is not "ON" gets a task
     * and one already "ON" does not.
     */
    private void handleReplicaAndParentVmActionPostLookup(InternalVmLookupTask lookupTask) throws CPException {
        InternalVmViewGenerator.ProposedInternalVmView proposedView = lookupTask.getProposedView();
        List <InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec>  proposedReplicas = proposedView.getProposedReplicaVmSpecs();
        for (InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec proposedReplicaSpec : proposedReplicas) {
            String vmMoid = proposedReplicaSpec.modSpec.getVmMoid();
            if (vmMoid != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Handle replica VM action post look up for VM: " + vmMoid);
                }

                CPVirtualMachine replicaVm = null;

                boolean isHandleReplicaNeeded = (proposedReplicaSpec.modSpec.getDoPrime() == InternalVmViewGenerator.PRIME_BEHAVIOR.UNPRIME);

                if (!isHandleReplicaNeeded && this.debugSetting.isCheckNeededForDebugState()) {
                    // Need to retrieve VM early for debug state checking
                    replicaVm = vcConnection.getVirtualMachineByMoid(vmMoid);
                    isHandleReplicaNeeded = !StringUtils.equals(replicaVm.getDebugState(), this.debugSetting.getEffectiveInput().name());
                }

                if (isHandleReplicaNeeded) {
                    if (replicaVm == null) {
                        replicaVm = vcConnection.getVirtualMachineByMoid(vmMoid);
                    }

                    DebugSettingHelper debugHelper = new DebugSettingHelper(debugSetting.getEffectiveInput(), replicaVm);
                    UnprimeReplicaTask subTask = new UnprimeReplicaTask(getRequest(), vcConnection, vmMoid, rpMoid, debugHelper);
                    PrimeHelper.PrimeInfo pInfo = new PrimeHelper.PrimeInfo();
                    // Remembers the parent proposals that depend on this replica for the parent
                    // pass after the loop.
                    pInfo.parentProposals = proposedView.getDependentParentVmSpecs(proposedReplicaSpec);
                    primeHelper.addPrimeInfo(pInfo);
                    dynamicReplicaVmAction.addTask(subTask);
                }
            }
        }

        // Once we process the replicas, unprime the parents (if debug on/off needed)
        if (!VcConstants.INTERNAL_VM_DEBUG_STATE.NA.equals(debugSetting.getEffectiveInput())) {
            // Parent tasks are built only when the requested state is not NA, one for each parent
            // proposal of each recorded replica. Proposals are not de-duplicated here, and the
            // helper gets a null VM because the parent is identified by its proposal.
            for (PrimeHelper.PrimeInfo pInfo : primeHelper.getPrimeInfos()) {
                for (InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec proposedParentSpec : pInfo.parentProposals) {
                    DebugSettingHelper debugHelper = new DebugSettingHelper(debugSetting.getEffectiveInput(), null);
                    UnprimeParentTemplateTask subTask = new UnprimeParentTemplateTask(getRequest(), vcConnection, unprimeSpec, proposedParentSpec, debugHelper);
                    dynamicParentVmAction.addTask(subTask);
                }
            }
        }
    }

    private String getFolderMoidForDeletion() throws CPException {
        // The template folder is only deleted when unprime cleanup is requested
        if (unprimeSpec.templateSpec != null && unprimeSpec.templateSpec.unprimeCleanup) {
            return Util.getFolderMoidForDeletion(vcConnection, unprimeSpec.templateSpec.folderName, rpMoid);
        }
        return null;
    }

    /**
     * The folder moid is captured now but reaches DestroyEntityAction only through the pre-execute
     * callback, as a FOLDER-typed parameter, when the link runs.
     */
    private ActionLink createActionLinkForDeleteFolder(final String folderMoId) throws CPException {
        DestroyEntityAction destroyFolderAction = new DestroyEntityAction(
                this,
                vcConnection,
                rpMoid);
        ActionLink actionLink = new ActionLink(
                destroyFolderAction,
                new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                        return new DestroyEntityAction.ExecuteParam(folderMoId, MoType.FOLDER);
                    }
                },
                null,
                null);
        return actionLink;
    }

    /**
     * Creates one of the three placeholder actions, seeded with a single NoOpTask, and stores it
     * in the matching field so the lookup callback can extend it; any other type throws
     * CPException.
     */
    private ActionLink createDynamicActionLink(InternalVmType type) throws CPException {
        List<NoOpTask> subTaskList = new ArrayList<NoOpTask>();
        subTaskList.add(new NoOpTask(this.getRequest()));

        final ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, subTaskList.toArray(new NoOpTask[subTaskList.size()]), srvEndpoint);

        switch (type) {
            case INTERNAL_TEMPLATE:
                dynamicInternalTemplateAction = action;
                break;

            case REPLICA:
                dynamicReplicaVmAction = action;
                break;

            case PARENT:
                dynamicParentVmAction = action;
                break;

            default:
                throw new CPException("Invalid Internal VM type: " + type.name());
        }

        ActionLink actionLink = new ActionLink(
                action,
                null, // preExecuteProvider
                null, // postExecuteProvider
                null);
        return actionLink;
    }

    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {
        // Version support is checked before any link is built, so an unsupported version makes the
        // constructor fail.
        version.validateVersionSupport();
        List<ActionLink> links = new ArrayList<>();

        String folderMoid = getFolderMoidForDeletion();
        // A null moid means no cleanup was requested, so the chain begins directly with the
        // lookup.
        if (folderMoid != null) {
            links.add(createActionLinkForDeleteFolder(folderMoid));
        }

        // The lookup is placed ahead of the three dynamic links that its callback fills.
        links.add(createActionLinkForInternalVmLookup());

        links.add(createDynamicActionLink(InternalVmType.INTERNAL_TEMPLATE));
        links.add(createDynamicActionLink(InternalVmType.REPLICA));
        links.add(createDynamicActionLink(InternalVmType.PARENT));

        return links;
    }
}
