/*
 * Unprimes the internal VMs behind a priming spec over a vCenter connection built from the spec's
 * own connection details. Construction opens that connection, validates its version, derives the
 * debug setting from the spec and builds two links in order: a lookup step running one
 * InternalVmLookupTask per compute override, or a single one when there are none, and a dynamic
 * step seeded with one NoOpTask. When the lookup step finishes, its post-execute callback adds an
 * UnprimeInternalVmsTask to the dynamic step for each lookup that still needs work. dynamicAction
 * is the state the two steps share, so the second link must exist before the first one runs.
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

public class UnprimeResourcesTask extends ProgressRegisterableTask implements ActionListGenerator {

   private final IVcConnection vcConnection;
   /**
    * Typed Other with the spec's URL; both ExecuteMultipleTasksAction instances receive it.
    */
   private final ServiceEndPoint srvEndpoint;
   private final ResourcePrimingSpec unprimeSpec;
   private VcConfig.VcConnectionSpec vcSpec;
   private DebugSettingHelper debugSetting;
   private static final CPLogger logger = new CPLogger(UnprimeResourcesTask.class);
   /**
    * Assigned in createDynamicActionLink and read by the lookup step's callback; null until build
    * has run.
    */
   private ExecuteMultipleTasksAction dynamicAction;

   /**
    * Constructor
    *
    * @param request
    * @param unprimeSpec
    *           : vc configuration in this case will be used exclusively,
    *           connection established in current service's IVcConnection shall
    *           not be used.
    * @throws CPException
    */
   public UnprimeResourcesTask(Request request, ResourcePrimingSpec unprimeSpec) throws CPException {
      super(request);
      Assert.notNull(unprimeSpec, "ResourcePrimingSpec is null");

      this.unprimeSpec = unprimeSpec;
      // create additional vc connection per request
      vcSpec = unprimeSpec.vcConnSpec;
      // parentsDisabled goes through Boolean.TRUE.equals so a null value is treated as false.
      VimClientConfig vcConfig = new VimClientConfig(this.vcSpec.vcConnId.urlEndPoint,
            this.vcSpec.vcConnId.userName, this.vcSpec.password, true,
            this.vcSpec.sslCertThumbprint, this.vcSpec.sslCertThumbprintAlgo,
            this.vcSpec.computePolicies, this.vcSpec.featureSet,
            Boolean.TRUE.equals(this.vcSpec.parentsDisabled));

      this.vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
      Assert.notNull(this.vcConnection, "Unable to retrieve IVcConnection from factory.");
      // Fails construction early when the connected vCenter version is unsupported.
      this.vcConnection.getVcVersion().validateVersionSupport();

      // Built without a VM, unlike UnprimeReplicaTask, which asserts one is present.
      debugSetting =
            new DebugSettingHelper(DebugSettingHelper.getEffectiveDebugInput(unprimeSpec), null);
      if (logger.isDebugEnabled()) {
         logger.debug("Debug mode Input is : " + debugSetting.getEffectiveInput());
      }

      srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other, this.vcSpec.vcConnId.urlEndPoint);
      // Must follow the srvEndpoint assignment, because both links pass it to their actions.
      addActionLinks(build(vcConnection.getVcVersion()));
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(),
            this.getClass().getSimpleName());
      // Starts from the initial share count for dynamic tasks, since the unprime tasks are only
      // known after lookups run.
      taskDo.setTotalShares(Util.getInitialSharesForDynamicTask());
      this.setTaskState(taskDo);
   }

   private ActionLink createActionLinkForInternalVmLookup() throws CPException {
      ComputeOverrideSpec[] computeOrides = this.unprimeSpec.computeOrideSpecs;
      final List<InternalVmLookupTask> lookupTaskList = new ArrayList<InternalVmLookupTask>();

      // One read lock, keyed by master VM properties taken from the spec without overrides, is
      // shared by every lookup task created below.
      LockManager.InterTaskLock imageLinkReadLock = LockManager
            .createImageLinkLock(InternalVmLookupUtil.getMasterVmCoreProperties(vcConnection,
                  InternalVmLookupUtil.fromPrimingSpec(unprimeSpec)), InternalVmLookupTask.class);

      // For example, three overrides give three lookup tasks, each spec combining the base spec
      // with one override; null or empty gives one task from the base spec alone.
      if (computeOrides == null || computeOrides.length == 0) {
         InternalVmLookupSpec lookupSpec = InternalVmLookupUtil.fromPrimingSpec(unprimeSpec);
         lookupTaskList.add(new InternalVmLookupTask(getRequest(), vcConnection, lookupSpec, true,
               InternalVmViewGenerator.PRIME_BEHAVIOR.UNPRIME, imageLinkReadLock));
      } else {
         for (ComputeOverrideSpec spec : computeOrides) {
            InternalVmLookupSpec lookupSpec =
                  InternalVmLookupUtil.fromPrimingSpec(unprimeSpec, spec);
            lookupTaskList.add(new InternalVmLookupTask(getRequest(), vcConnection, lookupSpec,
                  true, InternalVmViewGenerator.PRIME_BEHAVIOR.UNPRIME, imageLinkReadLock));
         }
      }
      ExecuteMultipleTasksAction action =
            new ExecuteMultipleTasksAction(this,
                  lookupTaskList.toArray(new InternalVmLookupTask[lookupTaskList.size()]),
                  srvEndpoint);

      // No pre-execute callback is needed because the lookup tasks are fully built here; work is
      // added only after they complete.
      ActionLink actionLink = new ActionLink(action, null, new PostActionExecute() {
         @Override
         public void invoke(Action inheritAction) throws CPException {
            for (InternalVmLookupTask lookupTask : lookupTaskList) {
               /*
                * Only create an UnprimeInternalVmsTask when there is work to do.
                */
               if (InternalVmLookupUtil.workNeededForPriming(vcConnection, lookupTask,
                     debugSetting.isCheckNeededForDebugState())) {
                  UnprimeInternalVmsTask unprimeTask = new UnprimeInternalVmsTask(getRequest(), unprimeSpec,
                        lookupTask.getLookupSpec(), debugSetting);
                  // Works only because build creates the dynamic link right after this one, before
                  // any action executes.
                  dynamicAction.addTask(unprimeTask);
               }
            }
         }
      }, null);
      return actionLink;
   }

   private ActionLink createDynamicActionLink() throws CPException {
      final List<NoOpTask> subTaskList = new ArrayList<NoOpTask>();
      // A placeholder so the action holds at least one task before the lookup callback adds real
      // ones.
      subTaskList.add(new NoOpTask(getRequest()));

      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(
            this,
            subTaskList.toArray(new NoOpTask[subTaskList.size()]),
            srvEndpoint);
      this.dynamicAction = action;
      ActionLink actionLink = new ActionLink(action,
                                             null,
                                             null,
                                             null);
      return actionLink;
   }

   /*
    * build implements ActionListGenerator
    */
   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      version.validateVersionSupport();

      List<ActionLink> links = new ArrayList<ActionLink>();
      // Order matters: the lookup link runs first and fills the dynamic link that follows.
      links.add(createActionLinkForInternalVmLookup());
      links.add(createDynamicActionLink());
      return links;
   }
}
