/*
 * Builds a two-step workflow that primes the internal VMs named by a ResourcePrimingSpec, using
 * one vCenter connection obtained in the constructor for every task, check and query it creates.
 * The first action runs one InternalVmLookupTask per compute override, or a single one when there
 * are none, and all of them share one image-link read lock. A post hook on that action asks each
 * lookup whether priming work remains and checks that the resync VM folder exists. If either needs
 * work, the hook adds a PrimeInternalVmsWrapperTask to the second, dynamic action. That dynamic
 * action is the only state the hook changes, so build must create both links before any action
 * runs.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This task type is responsible to take the internal VMs described by a priming spec and
 * prime them into the desired state.
 *
 * So the actions list would look like
 *
 * 1> Look up the internal VMs; the post hook decides whether priming work is needed.
 * 2> A dynamic action to which the priming wrapper task is added when work is needed.
 */
public class PrimeResourcesTask extends ProgressRegisterableTask implements ActionListGenerator {

    // Input
    private final IVcConnection vcConnection;
    /**
     * Endpoint of type Other on the vCenter URL, given to both actions this task builds.
     */
    private final ServiceEndPoint srvEndpoint;
    private VcConfig.VcConnectionSpec vcSpec;
    /**
     * Passed unchanged into every work-needed check and into the wrapper task; ProvisionClonesTask
     * passes true only when the clones are not linked clones.
     */
    private final boolean createParents;

    /**
     * The priming spec.
     */
    private ResourcePrimingSpec primeSpec;
    /**
     * Built once in the constructor from the priming spec. The post hook reads its check-needed
     * flag and hands this same object to the wrapper task.
     */
    private DebugSettingHelper debugSetting;

    // Whether the looked-up internal VMs are tagged as primed.
    private boolean tagAsPrimed;

    private static final CPLogger logger = new CPLogger(PrimeResourcesTask.class);

    /**
     * Assigned by createDynamicActionLink and read only by the lookup post hook, which appends the
     * wrapper task here; it stays null until build has run.
     */
    private ExecuteMultipleTasksAction dynamicAction;

    public PrimeResourcesTask(
            final Request request,
            final ResourcePrimingSpec primeSpec,
            final boolean tagAsPrimed,
            final boolean createParents)
            throws CPException {
        super(request);
        // Checked before the first dereference, so a null spec fails with this message rather than
        // with a NullPointerException on vcConnSpec.
        Assert.notNull(primeSpec, "ResourcePrimingSpec is null");
        this.primeSpec = primeSpec;
        this.vcSpec = primeSpec.vcConnSpec;
        this.createParents = createParents;
        this.tagAsPrimed = tagAsPrimed;
        // Boolean.TRUE.equals turns a null parentsDisabled into false, so only an explicit true
        // disables parents.
        VimClientConfig vcConfig =
                new VimClientConfig(
                        vcSpec.vcConnId.urlEndPoint,
                        vcSpec.vcConnId.userName,
                        vcSpec.password,
                        true,
                        vcSpec.sslCertThumbprint,
                        vcSpec.sslCertThumbprintAlgo,
                        vcSpec.computePolicies,
                        vcSpec.featureSet,
                        Boolean.TRUE.equals(vcSpec.parentsDisabled));
        // Comes from the factory singleton; every lookup task, work-needed check and folder query
        // below uses this connection.
        this.vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
        Assert.notNull(vcConnection, "vcConnection is null");
        // Rejects an unsupported vCenter before any action is built; build then repeats the check
        // on the version it receives.
        vcConnection.getVcVersion().validateVersionSupport();
        this.debugSetting =
                new DebugSettingHelper(
                        DebugSettingHelper.getEffectiveDebugInput(primeSpec),
                        null);
        if (logger.isDebugEnabled()) {
            logger.debug(
                    "Debug mode Input is : "
                            + debugSetting.getEffectiveInput());
        }
        this.srvEndpoint =
                new ServiceEndPoint(
                        ServiceEndPoint.ServiceEndPointType.Other,
                        vcSpec.vcConnId.urlEndPoint);
        // Must come after vcConnection, debugSetting and srvEndpoint are assigned, because build
        // reads all three while it creates the lookup tasks and the hook.
        addActionLinks(build(
                vcConnection.getVcVersion()));
        // -Set initial shares for dynamic task
        TaskStateDo taskDo = new BaseTaskStateDo(
                UUID.randomUUID().toString(),
                this.getClass().getSimpleName());
        // Uses a fixed initial share count rather than summing the actions, because the wrapper
        // task may only be added by the hook after construction.
        taskDo.setTotalShares(Util.getInitialSharesForDynamicTask());
        setTaskState(taskDo);

    }

    /**
     * Create an action for discovering the Internal VMs that are targetted for this priming job.
     * One InternalVmLookupTask is created per compute override spec, or a single one when there
     * are none.
     * This is created with special postHook that will do the following.
     * 1> Determine if real work needs to be done for the looked-up internal VMs, or if the
     *    resync VM folder is missing.
     * 2> If there is real work then enqueue a PrimeInternalVmsWrapperTask in the dynamic action.
     *
     * @param primeSpec the priming spec
     * @param tagAsPrimed whether the internal VMs are tagged as primed
     * @return the action link for the lookup
     */
    private ActionLink createActionLinkForInternalVmLookup(
            final ResourcePrimingSpec primeSpec,
            final boolean tagAsPrimed)
            throws CPException {
        Assert.notNull(primeSpec, "ResourcePrimingSpec is null");

        // A null or empty array gives one lookup over the whole spec. Otherwise each override
        // gives its own lookup spec and task; for example, three overrides give three specs and
        // three tasks.
        ComputeOverrideSpec [] computeOrides = primeSpec.computeOrideSpecs;
        List <InternalVmLookupTask> lookupTaskList = new ArrayList<InternalVmLookupTask>();
        // A single read lock is keyed on the master VM core properties of the override-free lookup
        // spec, and every lookup task below shares it.
        LockManager.InterTaskLock imageLinkReadLock =
                LockManager.createImageLinkLock(
                        InternalVmLookupUtil.getMasterVmCoreProperties(
                                vcConnection,
                                InternalVmLookupUtil.fromPrimingSpec(primeSpec)),
                        InternalVmLookupTask.class);
        // Filled in step with the task list and captured by the hook, which passes every spec to
        // the wrapper task, including specs whose lookup found no work.
        List<InternalVmLookupSpec> lookupSpecList = new ArrayList<InternalVmLookupSpec>();
        if (computeOrides == null || computeOrides.length == 0) {
            InternalVmLookupSpec lookupSpec = InternalVmLookupUtil.fromPrimingSpec(primeSpec);
            lookupSpecList.add(lookupSpec);
            // tagAsPrimed true selects PRIME and false selects NO_OP; the fourth argument is true
            // for every lookup task.
            lookupTaskList.add(
                    new InternalVmLookupTask(
                            this.getRequest(),
                            vcConnection,
                            lookupSpec,
                            true,
                            tagAsPrimed ?
                                    InternalVmViewGenerator.PRIME_BEHAVIOR.PRIME :
                                    InternalVmViewGenerator.PRIME_BEHAVIOR.NO_OP,
                            imageLinkReadLock));
        } else {
            for (ComputeOverrideSpec spec : computeOrides) {
                InternalVmLookupSpec lookupSpec = InternalVmLookupUtil.fromPrimingSpec(
                        primeSpec,
                        spec);
                lookupSpecList.add(lookupSpec);
                lookupTaskList.add(
                        new InternalVmLookupTask(
                                this.getRequest(),
                                vcConnection,
                                lookupSpec,
                                true,
                                tagAsPrimed ?
                                        InternalVmViewGenerator.PRIME_BEHAVIOR.PRIME :
                                        InternalVmViewGenerator.PRIME_BEHAVIOR.NO_OP,
                                imageLinkReadLock));
            }
        }

        ExecuteMultipleTasksAction action =
                new ExecuteMultipleTasksAction(
                        this,
                        lookupTaskList.toArray(new InternalVmLookupTask [lookupTaskList.size()]),
                        this.srvEndpoint);

        // The anonymous PostActionExecute is the link's third argument, attached to the lookup
        // action; the other two slots are null.
        ActionLink actionLink =
                new ActionLink(action, null,
                        new PostActionExecute()
                        {
                            @Override
                            public void invoke(
                                    final Action inheritAction)
                                    throws CPException {
                                boolean workNeeded = false;
                                // Stops at the first lookup that reports work. With lookups A and
                                // B, where A needs work, B is never checked.
                                for (InternalVmLookupTask lookupTask : lookupTaskList) {
                                    if (InternalVmLookupUtil.workNeededForPriming(
                                            vcConnection,
                                            lookupTask,
                                            debugSetting.isCheckNeededForDebugState(),
                                            createParents)) {
                                        workNeeded = true;
                                        break;
                                    }
                                }
                                // When the resync VM folder does not exist, work is needed
                                // so that it gets created.
                                String folderMoid = Util.getResyncFolderMoId(
                                        vcConnection,
                                        primeSpec.computeSpec.resourcePoolMoId);
                                // The folder query runs on every invocation, even when a lookup
                                // has already set workNeeded to true.
                                if (folderMoid == null) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Cannot find folder: "
                                                + Util.getResyncVmFolderName()
                                                + ". Set workNeeded to true to create it");
                                    }
                                    workNeeded = true;
                                }
                                // When nothing needs work, the dynamic action keeps only its
                                // NoOpTask and no priming task is added.
                                if (workNeeded) {
                                    PrimeInternalVmsWrapperTask wrapperTask =
                                            new PrimeInternalVmsWrapperTask(
                                                    getRequest(),
                                                    primeSpec,
                                                    tagAsPrimed,
                                                    lookupSpecList.toArray(new InternalVmLookupSpec[lookupSpecList.size()]),
                                                    createParents,
                                                    debugSetting);
                                    // dynamicAction is read when the hook runs, not when the hook
                                    // is created, so this relies on build having created the
                                    // dynamic link as well.
                                    dynamicAction.addTask(wrapperTask);
                                }
                            }
                        },
                        null);

        return actionLink;
    }

    /**
     * Creates the second action with a single NoOpTask and stores it in dynamicAction, so that the
     * lookup hook can add the wrapper task to it later.
     */
    private ActionLink createDynamicActionLink()
            throws CPException {
        List<NoOpTask> subTaskList = new ArrayList<NoOpTask>();
        subTaskList.add(
                new NoOpTask(
                        this.getRequest()));

        ExecuteMultipleTasksAction action =
                new ExecuteMultipleTasksAction(
                        this,
                        subTaskList.toArray(new NoOpTask [subTaskList.size()]),
                        this.srvEndpoint);
        // Without this assignment, the hook would call addTask on a null field.
        dynamicAction = action;
        // No hooks are attached to this link.
        ActionLink actionLink =
                new ActionLink(action, null, null, null);

        return actionLink;
    }

    @Override
    public List<ActionLink> build(final VcVersion version) throws CPException {
        // Repeats the version check, so callers that reach build through ActionListGenerator also
        // get it.
        version.validateVersionSupport();

        List<ActionLink> links = new ArrayList<ActionLink>();

        // -DISCOVERY
        links.add(createActionLinkForInternalVmLookup(primeSpec, tagAsPrimed));

        // - Dynamic action; the post hook of the discovery action adds the priming wrapper
        // task to it.
        links.add(createDynamicActionLink());

        // Always holds exactly two links: the lookup link first, then the dynamic link.
        return links;
    }
}
