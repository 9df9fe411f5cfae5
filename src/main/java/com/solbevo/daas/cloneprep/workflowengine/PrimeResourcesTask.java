/*
 * Decides whether internal VMs need priming and, only when they do, adds the priming work to
 * itself while it runs. The constructor opens a VC connection from the spec's connection settings.
 * build() then returns two action links. The first runs the internal VM lookups, and its
 * post-action checks their results and the resync VM folder. When work is needed, that callback
 * appends a PrimeInternalVmsWrapperTask to the action of the second link. The dynamicAction field
 * is the shared state joining the two links, and build() sets it right after creating the lookup
 * link.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.PostActionExecute;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.solbevo.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.solbevo.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.ComputeOverrideSpec;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.service.VcConfig;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.solbevo.daas.vimclient.VcVersion;
import com.solbevo.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This Dynamic Task -
 *
 * On Pre Child Task Execution -
 * 1. Creates a lookup task entry per compute spec. Gets a record of the current internal VMs using the MoIds supplied.
 *
 * On Post Lookup Task Execution -
 * 1. If priming work is needed, the PrimeInternalVmsWrapperTask is added as a child task.
 *
 *  NOTE - TaskShareComputation for the tasks are done inline.
 **/
public class PrimeResourcesTask extends ProgressRegisterableTask implements ActionListGenerator
{
    /**
     * Obtained from VcConnectionFactory in the constructor and used for the lookup tasks, the
     * image-link lock and the checks in the post-action.
     */
    private final IVcConnection vcConnection;
    private final ServiceEndPoint srvEndpoint;
    private VcConfig.VcConnectionSpec vcSpec;
    /**
     * Passed to the per-lookup priming check and to the wrapper task; ProvisionClonesTask supplies
     * the negation of its isLC flag here.
     */
    private final boolean createParents;

    private ResourcePrimingSpec primeSpec;
    /**
     * Built in the constructor from the spec's effective debug input; its
     * isCheckNeededForDebugState value feeds the priming check, and the helper itself goes to the
     * wrapper task.
     */
    private DebugSettingHelper debugSetting;
    /**
     * Selects PRIME rather than NO_OP behavior for every lookup task and is forwarded unchanged to
     * the wrapper task.
     */
    private boolean tagAsPrimed;

    private static final CPLogger logger = new CPLogger(PrimeResourcesTask.class);
    /**
     * Action of the second link, assigned in createDynamicActionLink; the lookup post-action adds
     * the wrapper task to it.
     */
    private ExecuteMultipleTasksAction dynamicAction;

    public PrimeResourcesTask(Request request, ResourcePrimingSpec primeSpec, boolean tagAsPrimed, boolean createParents) throws CPException
    {
        super(request);

        // Checked before anything else because vcSpec and the VC config are read from primeSpec on
        // the next lines.
        Assert.notNull(primeSpec, "ResourcePrimingSpec is null");

        this.primeSpec = primeSpec;
        this.vcSpec = primeSpec.vcConnSpec;
        this.createParents = createParents;
        this.tagAsPrimed = tagAsPrimed;

        // now create VC connection
        VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
                                                        vcSpec.vcConnId.userName,
                                                        vcSpec.password,
                                                        true,
                                                        vcSpec.sslCertThumbprint,
                                                        vcSpec.sslCertThumbprintAlgo,
                                                        vcSpec.computePolicies,
                                                        vcSpec.featureSet,
                                                        Boolean.TRUE.equals(vcSpec.parentsDisabled));

        // The version check throws for an unsupported VC before any links are built, so no lookup
        // tasks are created against it.
        this.vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
        Assert.notNull(vcConnection, "vcConnection is null");
        vcConnection.getVcVersion().validateVersionSupport();

        debugSetting = new DebugSettingHelper(DebugSettingHelper.getEffectiveDebugInput(primeSpec), null);

        if (logger.isDebugEnabled())
        {
            logger.debug("Debug mode Input is : " + debugSetting.getEffectiveInput());
        }

        // All actions of this task share one ServiceEndPoint for the VC.
        srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other, this.vcSpec.vcConnId.urlEndPoint);

        // Add this task simply to be a container for holding action links
        addActionLinks(build(vcConnection.getVcVersion()));

        // Shares are not summed from getActions() as the provisioning tasks do, because the
        // dynamic action can still gain a wrapper task after construction.
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());

        taskDo.setTotalShares(Util.getInitialSharesForDynamicTask());

        setTaskState(taskDo);
    }

    /**
     * Builds the first link, which holds one lookup task per compute override, or a single lookup
     * from the base spec when there are none. Its post-action decides whether priming work is
     * queued.
     */
    private ActionLink createActionLinkForInternalVmLookup(final ResourcePrimingSpec primeSpec, final boolean tagAsPrimed)
    throws CPException
    {
        Assert.notNull(primeSpec, "ResourcePrimingSpec is null");

        // Null and empty arrays are treated alike: zero overrides give one base lookup, and three
        // overrides give three lookups and no base lookup.
        ComputeOverrideSpec[] computeOrides = primeSpec.computeOrideSpecs;

        final List<InternalVmLookupTask> lookupTaskList = new ArrayList<InternalVmLookupTask>();

        // One read lock, derived from the master VM core properties of the base spec, is shared by
        // every lookup task, even when overrides are present.
        LockManager.InterTaskLock imageLinkReadLock =
                LockManager
                        .createImageLinkLock(InternalVmLookupUtil.getMasterVmCoreProperties(vcConnection,
                                                                                            InternalVmLookupUtil.fromPrimingSpec(primeSpec)),
                                             InternalVmLookupTask.class);
        // pre generate target lookup specs
        final List<InternalVmLookupSpec> lookupSpecList = new ArrayList<InternalVmLookupSpec>();

        if ((computeOrides == null) || (computeOrides.length == 0))
        {
            InternalVmLookupSpec lookupSpec = InternalVmLookupUtil.fromPrimingSpec(primeSpec);
            lookupSpecList.add(lookupSpec);

            lookupTaskList.add(new InternalVmLookupTask(getRequest(),
                                                        vcConnection,
                                                        lookupSpec,
                                                        true,
                                                        tagAsPrimed ? InternalVmViewGenerator.PRIME_BEHAVIOR.PRIME
                                                                 : InternalVmViewGenerator.PRIME_BEHAVIOR.NO_OP,
                                                        imageLinkReadLock));
        }
        else
        {
            for (ComputeOverrideSpec spec : computeOrides)
            {
                InternalVmLookupSpec lookupSpec = InternalVmLookupUtil.fromPrimingSpec(primeSpec, spec);
                lookupSpecList.add(lookupSpec);

                lookupTaskList.add(new InternalVmLookupTask(getRequest(),
                                                            vcConnection,
                                                            lookupSpec,
                                                            true,
                                                            tagAsPrimed ? InternalVmViewGenerator.PRIME_BEHAVIOR.PRIME
                                                                     : InternalVmViewGenerator.PRIME_BEHAVIOR.NO_OP,
                                                                      imageLinkReadLock));
            }
        }

        // All lookups run under one action that uses the endpoint shared by this task's actions.
        ExecuteMultipleTasksAction action =
                new ExecuteMultipleTasksAction(this,
                                               lookupTaskList.toArray(new InternalVmLookupTask[lookupTaskList.size()]),
                                               srvEndpoint);

        // The postAction will actually do a second check for each lookup task to determine if priming is truly needed.
        ActionLink actionLink = new ActionLink(action, null, new PostActionExecute()
            {
                // Runs after the lookup action. Work is needed if any lookup reports it or if the
                // resync VM folder for the base resource pool is missing, and only then is a
                // wrapper task queued.
                @Override
                public void invoke(Action inheritAction)
                throws CPException
                {
                    boolean workNeeded = false;

                    // Stops at the first lookup that needs work; the remaining lookups are not
                    // checked, since one is enough to queue the wrapper.
                    for (InternalVmLookupTask lookupTask : lookupTaskList)
                    {
                        if (InternalVmLookupUtil.workNeededForPriming(vcConnection,
                                                                      lookupTask,
                                                                      debugSetting.isCheckNeededForDebugState(),
                                                                      createParents))
                        {
                            workNeeded = true;
                            break;
                        }
                    }

                    // See if the Resync VM folder exists; if not, it has to be created
                    String folderMoid = Util.getResyncFolderMoId(vcConnection, primeSpec.computeSpec.resourcePoolMoId);
                    // A null MoId means the folder was not found. For example, three lookups that
                    // all report no work but no folder still give workNeeded true, so the wrapper
                    // task is queued to create it.
                    if (folderMoid == null)
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("Cannot find folder: " + Util.getResyncVmFolderName() + ". Set workNeeded to true to create it");
                        }

                        workNeeded = true;
                    }

                    // The wrapper receives every lookup spec, not only those whose lookup reported
                    // work.
                    if (workNeeded)
                    {
                        // NOTE : tagAsPrimed is passed on to the wrapper task, which decides whether the
                        //        internal vms get tagged as primed once priming completes. When it is
                        //        false, the caller is responsible for tagging them as primed.
                        PrimeInternalVmsWrapperTask wrapperTask =
                                 new PrimeInternalVmsWrapperTask(getRequest(),
                                                                 primeSpec,
                                                                 tagAsPrimed,
                                                                 lookupSpecList.toArray(new InternalVmLookupSpec[lookupSpecList.size()]),
                                                                 createParents,
                                                                 debugSetting);

                        // Appends to the second link's action, which already holds one NoOpTask,
                        // so that action still has a task when nothing is added.
                        dynamicAction.addTask (wrapperTask);
                    }
                }
            }, null);

        return actionLink;
    }

    /**
     * Creates the second link around an action holding a single NoOpTask and stores that action so
     * the lookup callback can extend it later.
     */
    private ActionLink createDynamicActionLink() throws CPException
    {
        List<NoOpTask> subTaskList = new ArrayList<NoOpTask>();
        subTaskList.add(new NoOpTask(getRequest()));
        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
                                                                 subTaskList.toArray(new NoOpTask[subTaskList.size()]),
                                                               srvEndpoint);

        this.dynamicAction = action;

        // No post-action here; what this action finally runs depends entirely on what the lookup
        // callback added.
        ActionLink actionLink = new ActionLink(action, null, null ,null);

        return actionLink;
    }

    /**
     * Checks version support again, after the constructor's check, then returns the lookup link
     * first and the dynamic link second.
     */
    @Override
    public List<ActionLink> build(VcVersion version) throws CPException
    {
        version.validateVersionSupport();

        List<ActionLink> links = new ArrayList<ActionLink>();

        links.add(createActionLinkForInternalVmLookup(this.primeSpec, this.tagAsPrimed));

        // This action is where the task dependency happens
        links.add(createDynamicActionLink());

        return links;
    }
}
