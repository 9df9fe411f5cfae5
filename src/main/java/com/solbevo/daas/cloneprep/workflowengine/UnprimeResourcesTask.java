/*
 * Sets up unpriming for the internal VMs of one ResourcePrimingSpec as a two-stage workflow on one
 * vCenter connection obtained from the factory. The first link runs one InternalVmLookupTask per
 * compute override, or one for the base spec, all sharing one image-link lock. Its post-execute
 * callback appends an UnprimeInternalVmsTask for each lookup that still needs work to the second
 * link's ExecuteMultipleTasksAction, which starts with a NoOpTask. Because the second stage's
 * tasks are known only at run time, the task's shares come from the dynamic-task initial value
 * rather than from counting actions.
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
 * Task for handling unpriming of internal VMS
 *
 */
public class UnprimeResourcesTask extends ProgressRegisterableTask
      implements ActionListGenerator {
   private final IVcConnection vcConnection;
   private final ServiceEndPoint srvEndpoint;
   private final ResourcePrimingSpec unprimeSpec;
   private VcConfig.VcConnectionSpec vcSpec;
   private DebugSettingHelper debugSetting;
   private static final CPLogger logger = new CPLogger(UnprimeResourcesTask.class);
   /**
    * Set by createDynamicActionLink and filled by the lookup link's post-execute callback; it is
    * assigned during construction, before that callback can run.
    */
   private ExecuteMultipleTasksAction dynamicAction;

   /**
    * Constructs UnprimeResourcesTask.
    * @param request Request instance associated with this task.
    * @param unprimeSpec Parameters to be used for unpriming of resources
    * @throws CPException Exception
    */
   public UnprimeResourcesTask(Request request, ResourcePrimingSpec unprimeSpec) throws CPException {
      super(request);
      Assert.notNull(unprimeSpec, "ResourcePrimingSpec is null");
      this.unprimeSpec = unprimeSpec;
      this.vcSpec = this.unprimeSpec.vcConnSpec;
      // parentsDisabled may be null; Boolean.TRUE.equals maps null to false.
      VimClientConfig vcConfig =
            new VimClientConfig(this.vcSpec.vcConnId.urlEndPoint, this.vcSpec.vcConnId.userName,
                  this.vcSpec.password, true, this.vcSpec.sslCertThumbprint,
                  this.vcSpec.sslCertThumbprintAlgo, this.vcSpec.computePolicies,
                  this.vcSpec.featureSet,
                  Boolean.TRUE.equals(this.vcSpec.parentsDisabled));
      vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
      Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");
      // An unsupported vCenter version fails construction before any action is built.
      vcConnection.getVcVersion().validateVersionSupport();
      // Created with a null VM because no single VM is known here; this task only reads the
      // effective input and isCheckNeededForDebugState, and passes the helper on to each
      // UnprimeInternalVmsTask.
      this.debugSetting = new DebugSettingHelper(
            DebugSettingHelper.getEffectiveDebugInput(this.unprimeSpec), null);
      if (logger.isDebugEnabled()) {
         logger.debug("Debug mode Input is : " + this.debugSetting.getEffectiveInput());
      }
      // srvEndpoint must be assigned before build, because both ExecuteMultipleTasksAction
      // instances are created with it.
      this.srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other, vcSpec.vcConnId.urlEndPoint);
      addActionLinks(build(vcConnection.getVcVersion()));
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(),
            this.getClass().getSimpleName());
      // Shares cannot be counted from the actions here, because the unprime tasks are added to the
      // dynamic action only after the lookups run.
      taskDo.setTotalShares(Util.getInitialSharesForDynamicTask());
      setTaskState(taskDo);
   }

   private ActionLink createActionLinkForInternalVmLookup() throws CPException {
      ComputeOverrideSpec[] computeOrides = this.unprimeSpec.computeOrideSpecs;
      final List<InternalVmLookupTask> lookupTaskList =
            new ArrayList<InternalVmLookupTask>();
      // One lock, built from the master VM's core properties, is shared by every lookup task
      // created below.
      LockManager.InterTaskLock imageLinkReadLock = LockManager.createImageLinkLock(
            InternalVmLookupUtil.getMasterVmCoreProperties(this.vcConnection,
                  InternalVmLookupUtil.fromPrimingSpec(this.unprimeSpec)), InternalVmLookupTask.class);
      // Null or empty overrides fall back to a single lookup from the base spec; otherwise there
      // is one lookup per override, so three overrides give three lookup tasks.
      if (computeOrides != null && computeOrides.length != 0) {
         for (ComputeOverrideSpec spec : computeOrides) {
            InternalVmLookupSpec lookupSpec = InternalVmLookupUtil.fromPrimingSpec(this.unprimeSpec, spec);
            lookupTaskList
                  .add(new InternalVmLookupTask(getRequest(), this.vcConnection, lookupSpec, true,
                        InternalVmViewGenerator.PRIME_BEHAVIOR.UNPRIME, imageLinkReadLock));
         }
      } else {
         InternalVmLookupSpec lookupSpec = InternalVmLookupUtil.fromPrimingSpec(this.unprimeSpec);
         lookupTaskList
               .add(new InternalVmLookupTask(getRequest(), this.vcConnection, lookupSpec, true,
                     InternalVmViewGenerator.PRIME_BEHAVIOR.UNPRIME, imageLinkReadLock));
      }
      ExecuteMultipleTasksAction action =
            new ExecuteMultipleTasksAction(this,
                  lookupTaskList
                        .toArray(
                              new InternalVmLookupTask[lookupTaskList.size()]),
                  this.srvEndpoint);
      ActionLink actionLink = new ActionLink(action, null, new PostActionExecute() {
         @Override
         public void invoke(Action inheritAction) throws CPException {
            // Runs after the lookup action executes. Each lookup that workNeededForPriming reports
            // as needing work becomes one UnprimeInternalVmsTask appended to the dynamic action,
            // with the debug-state check applied when the helper asks for it. If none need work,
            // the dynamic action keeps only its NoOpTask.
            for (InternalVmLookupTask lookupTask : lookupTaskList) {
               if (InternalVmLookupUtil.workNeededForPriming(UnprimeResourcesTask.this.vcConnection,
                     lookupTask, debugSetting.isCheckNeededForDebugState())) {
                  UnprimeInternalVmsTask unprimeTask =
                        new UnprimeInternalVmsTask(getRequest(), UnprimeResourcesTask.this.unprimeSpec,
                              lookupTask.getLookupSpec(),
                              debugSetting);
                  UnprimeResourcesTask.this.dynamicAction.addTask(unprimeTask);
               }
            }
         }
      }, null);
      return actionLink;
   }

   private ActionLink createDynamicActionLink() throws CPException {
      List<NoOpTask> subTaskList = new ArrayList<NoOpTask>();
      // The placeholder NoOpTask gives the action one task at construction; real unprime tasks are
      // appended later through dynamicAction.
      subTaskList.add(new NoOpTask(getRequest()));
      ExecuteMultipleTasksAction action =
            new ExecuteMultipleTasksAction(this,
                  subTaskList.toArray(new NoOpTask[subTaskList.size()]), this.srvEndpoint);
      this.dynamicAction = action;
      ActionLink actionLink = new ActionLink(action, null, null, null);
      return actionLink;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      version.validateVersionSupport();
      List<ActionLink> links = new ArrayList<ActionLink>();
      // The lookup link must precede the dynamic link, because the lookup link's callback
      // populates the dynamic action.
      links.add(createActionLinkForInternalVmLookup());
      links.add(createDynamicActionLink());
      return links;
   }
}
