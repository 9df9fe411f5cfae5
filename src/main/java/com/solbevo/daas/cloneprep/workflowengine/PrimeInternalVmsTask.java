/*
 * Primes the internal VMs derived from a master VM by building an action list of folder creation,
 * an internal VM lookup, and up to three dynamic actions for the internal template, replicas and
 * parents. Each dynamic action starts with one placeholder NoOpTask. The lookup's post-action
 * callback then appends real subtasks based on what the lookup found and recomputes total shares.
 * Later callbacks pass results forward: the internal template's moid and snapshot go to every
 * replica task, and each replica's VM and snapshot go to the parent tasks tied to it through a
 * shared PrimeInfo. With doItOnly set, only the folder, lookup and internal template steps are
 * built.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.cache.CPComputeResource;
import com.solbevo.daas.cloneprep.cache.CPHost;
import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.PostActionExecute;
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
import com.solbevo.daas.cloneprep.service.ComputePolicy;
import com.solbevo.daas.cloneprep.service.Feature;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.service.SourceTemplateSpec;
import com.solbevo.daas.cloneprep.service.VcConfig;
import com.solbevo.daas.cloneprep.vapisubsystem.IVapiSubsystem;
import com.solbevo.daas.cloneprep.vapisubsystem.VapiSubsystemFactory;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.daas.vimclient.VcVersion;
import com.solbevo.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PrimeInternalVmsTask extends Task implements ActionListGenerator {
   private final CPLogger logger = new CPLogger(PrimeInternalVmsTask.class);
   private final IVcConnection vcConnection;
   /**
    * Stays null unless the compute policy feature is both supported and enabled; it is handed as
    * is to each PrepareParentTemplateTask.
    */
   private IVapiSubsystem vapiSubsystem;
   private final ServiceEndPoint srvEndpoint;
   private VcConfig.VcConnectionSpec vcSpec;
   /**
    * Set either from an existing internal template during the lookup callback or from the
    * PrepareInternalTemplateTask result in the internal template callback; replica tasks receive
    * it from here.
    */
   private String sourceVmMoId;
   private String sourceVmSnapshotMoId;
   /**
    * Holds one PrimeInfo per replica task; parent tasks are created by walking these infos.
    */
   private final PrimeHelper primeHelper = new PrimeHelper();
   private String rpMoid;
   private final ResourcePrimingSpec primeSpec;
   private final InternalVmLookupSpec lookupSpec;
   private final boolean createParents;
   /**
    * When true, the replica and parent actions are never built and their fields stay null, so
    * every callback checks this flag before touching them.
    */
   private final boolean doItOnly;
   private final boolean tagAsPrimed;
   /**
    * Each of these three actions is created in build with one placeholder task, and the lookup
    * callback appends tasks to it; the replica and parent fields stay null when doItOnly is set.
    */
   private ExecuteMultipleTasksAction dynamicInternalTemplateAction;
   private ExecuteMultipleTasksAction dynamicReplicaVmAction;
   private ExecuteMultipleTasksAction dynamicParentVmAction;
   private final List<NoOpTask> noOpTaskList = new ArrayList<>();
   /**
    * Keyed by the task object; a replica task and the parent tasks that depend on it share one
    * PrimeInfo, which carries the replica result across to those parents.
    */
   private Map<PrepareReplicaTask, PrimeHelper.PrimeInfo> replica2HelperMap = new HashMap<>();
   private Map<PrepareParentTemplateTask, PrimeHelper.PrimeInfo> parent2HelperMap = new HashMap<>();
   private final DebugSettingHelper debugSetting;

   public PrimeInternalVmsTask(Request request, ResourcePrimingSpec primeSpec, boolean tagAsPrimed, InternalVmLookupSpec lookupSpec, boolean createParents, boolean doItOnly, DebugSettingHelper debugSetting) throws CPException {
      super(request);
      Assert.notNull(primeSpec, "ResourcePrimingSpec is null");
      this.primeSpec = primeSpec;
      this.vcSpec = primeSpec.vcConnSpec;
      this.createParents = createParents;
      this.doItOnly = doItOnly;
      this.tagAsPrimed = tagAsPrimed;
      Assert.notNull(debugSetting, "debugSetting is null");
      // The effective input is read again when per-template debug helpers are built after the
      // lookup, so it must be present from the start.
      Assert.notNull(debugSetting.getEffectiveInput(), "debugSetting effectiveInput is null");
      this.debugSetting = debugSetting;
      VimClientConfig vcConfig = new VimClientConfig(this.vcSpec.vcConnId.urlEndPoint, this.vcSpec.vcConnId.userName, this.vcSpec.password, true, this.vcSpec.sslCertThumbprint, this.vcSpec.sslCertThumbprintAlgo, this.vcSpec.computePolicies, this.vcSpec.featureSet, Boolean.TRUE.equals(this.vcSpec.parentsDisabled));
      if (Feature.COMPUTE_POLICY.isSupported(this.vcSpec.featureSet) && ComputePolicy.isEnabled(this.vcSpec.computePolicies)) {
         this.vapiSubsystem = VapiSubsystemFactory.getInstance().getVapiSubsystem(vcConfig);
      }

      this.vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
      Assert.notNull(this.vcConnection, "vcConnection is null");
      this.srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other, this.vcSpec.vcConnId.urlEndPoint);
      this.rpMoid = primeSpec.computeSpec.resourcePoolMoId;
      Assert.notNull(primeSpec.masterVmSpec, "Master VM Spec is null");
      // Either identifier is enough; only both missing is rejected.
      Assert.that(primeSpec.masterVmSpec.vmMoId != null || primeSpec.masterVmSpec.vmInstanceUuid != null, "Master VM moid or instance uuid must be supplied");
      Assert.notNull(lookupSpec, "InternalVmLookupSpec is null");
      this.lookupSpec = lookupSpec;
      // The action list is built inside the constructor, so every field that build and its helpers
      // read (vcConnection, srvEndpoint, rpMoid, primeSpec, lookupSpec, the flags) must be
      // assigned above this line.
      this.addActionLinks(this.build(this.vcConnection.getVcVersion()));
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      // Starts with the generic dynamic-task share count; the lookup callback replaces it with the
      // sum over all actions once work is known.
      taskDo.setTotalShares(Util.getInitialSharesForDynamicTask());
      this.setTaskState(taskDo);
   }

   private ActionLink createActionLinkForFolderCreation(SourceTemplateSpec masterVmSpec) throws CPException {
      Assert.notNull(masterVmSpec, "SourceTemplateSpec is null");
      CreateInternalVmFoldersTask subTask = new CreateInternalVmFoldersTask(this.getRequest(), this.vcConnection, masterVmSpec, this.rpMoid);
      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, new Task[]{subTask}, this.srvEndpoint);
      ActionLink actionLink = new ActionLink(action, null, null, null);
      return actionLink;
   }

   // Placeholder shares are reset once any dynamic action received real work beyond its placeholder.
   private void resetNoOpTasksIfNecessary() {
      // Each dynamic action starts with exactly one placeholder, so more than one task means the
      // lookup added real work; null entries are the replica and parent actions absent in doItOnly
      // mode.
      List<ExecuteMultipleTasksAction> actions = new ArrayList<>();
      actions.add(this.dynamicInternalTemplateAction);
      actions.add(this.dynamicReplicaVmAction);
      actions.add(this.dynamicParentVmAction);
      boolean substantialWorkNeeded = false;

      for (ExecuteMultipleTasksAction emta : actions) {
         if (emta != null && emta.getTasks().length > 1) {
            substantialWorkNeeded = true;
            break;
         }
      }

      if (substantialWorkNeeded) {
         // Every placeholder is reset, including those in actions that got no real work; for
         // example, an internal template action holding placeholder plus
         // PrepareInternalTemplateTask has length 2 and triggers resets in all three actions.
         for (NoOpTask noOpTask : this.noOpTaskList) {
            if (noOpTask != null) {
               noOpTask.resetActionShares();
            }
         }
      }

   }

   private ActionLink createActionLinkForInternalVmLookup(boolean tagAsPrimed) throws CPException {
      // tagAsPrimed selects the PRIME view behaviour; otherwise the lookup uses NO_OP.
      InternalVmLookupTask lookupTask = new InternalVmLookupTask(this.getRequest(), this.vcConnection, this.lookupSpec, true, tagAsPrimed ? InternalVmViewGenerator.PRIME_BEHAVIOR.PRIME : InternalVmViewGenerator.PRIME_BEHAVIOR.NO_OP, null);
      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, new InternalVmLookupTask[]{lookupTask}, this.srvEndpoint);
      ActionLink actionLink = new ActionLink(action, null, new PostActionExecute() {
         @Override
         public void invoke(Action inheritAction) throws CPException {
            // When no priming work is needed, nothing is added, the dynamic actions run only their
            // placeholders, and total shares keep their initial value.
            if (InternalVmLookupUtil.workNeededForPriming(PrimeInternalVmsTask.this.vcConnection, lookupTask, PrimeInternalVmsTask.this.debugSetting.isCheckNeededForDebugState())) {
               // The internal template step must come first because it may set sourceVmMoId and
               // sourceVmSnapshotMoId, which replica task creation reads.
               PrimeInternalVmsTask.this.handleInternalTemplateActionPostLookup(lookupTask);
               PrimeInternalVmsTask.this.handleReplicaAndParentVmActionPostLookup(lookupTask);
               PrimeInternalVmsTask.this.resetNoOpTasksIfNecessary();
               // Recomputed after the placeholders are reset so the total reflects the real
               // subtasks just appended.
               PrimeInternalVmsTask.this.taskState.setTotalShares(Util.getTotalShares(PrimeInternalVmsTask.this.getActions()));
            }

         }
      }, null);
      return actionLink;
   }

   /**
    * With an existing template, its moid and only snapshot are recorded and a prepare task is
    * added only if its debug state or disabled methods need changing; with none, a prepare task is
    * always added.
    */
   private void handleInternalTemplateActionPostLookup(InternalVmLookupTask lookupTask) throws CPException {
      CPVirtualMachine it = lookupTask.getExistingInternalTemplate();
      PrepareInternalTemplateTask itTask;
      DebugSettingHelper debugHelper;
      if (it != null) {
         this.sourceVmMoId = it.getMoid();
         if (this.logger.isDebugEnabled()) {
            this.logger.debug("Handle internal template action post look up for existing Internal Template VM: moid: {}, template name: {}", this.sourceVmMoId, it.getName());
         }

         List<SnapshotTree> itSs = it.getVmSnapshots();
         Assert.notNull(itSs, "Found no snapshot on internal template: " + this.sourceVmMoId + ". This indicates customization failure on the existing internal template VM: [" + it.getName() + "]. Check earlier log messages for potential causes.");
         // The snapshot list must hold exactly one entry; an empty list also fails here.
         Assert.that(itSs.size() == 1, "Found multiple snapshots on internal template: " + this.sourceVmMoId + ", Internal template VM name: [" + it.getName() + "]");
         this.sourceVmSnapshotMoId = itSs.get(0).getMoid();
         debugHelper = new DebugSettingHelper(this.debugSetting.getEffectiveInput(), it);
         ChangeDebugStateAndDisableMethods debugUtil = new ChangeDebugStateAndDisableMethods(this, this.vcConnection, debugHelper, this.rpMoid);
         // When no change is needed, the action keeps only its placeholder, and the internal
         // template callback finds no prepare task, so the existing template's moid and snapshot
         // stay in effect.
         if (debugUtil.isChangeDebugStateAndDisabledMethodsNeeded()) {
            itTask = new PrepareInternalTemplateTask(this.getRequest(), this.vcConnection, this.primeSpec, debugHelper);
            this.dynamicInternalTemplateAction.addTask(itTask);
         }
      } else {
         // No existing VM, so the helper is built against null and the new template gets the
         // requested debug state.
         debugHelper = new DebugSettingHelper(this.debugSetting.getEffectiveInput(), null);
         itTask = new PrepareInternalTemplateTask(this.getRequest(), this.vcConnection, this.primeSpec, debugHelper);
         this.dynamicInternalTemplateAction.addTask(itTask);
      }

   }

   /**
    * Creates one replica task per proposed replica and, when parents are wanted, one parent task
    * per proposed parent on a usable host; the whole step is skipped in doItOnly mode.
    */
   private void handleReplicaAndParentVmActionPostLookup(InternalVmLookupTask lookupTask) throws CPException {
      if (!this.doItOnly) {
         InternalVmViewGenerator.ProposedInternalVmView proposedView = lookupTask.getProposedView();
         List<InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec> proposedReplicas = proposedView.getProposedReplicaVmSpecs();

         for (InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec proposedReplicaSpec : proposedReplicas) {
            PrepareReplicaTask subTask = new PrepareReplicaTask(this.getRequest(), this.vcConnection, this.primeSpec, proposedReplicaSpec, lookupTask.getLookupSpec().computeOrrideSpec, this.debugSetting);
            PrimeHelper.PrimeInfo pInfo = new PrimeHelper.PrimeInfo();
            // Ties the replica to the parent proposals that depend on it, so the parent tasks
            // built below share this info.
            pInfo.parentProposals = proposedView.getDependentParentVmSpecs(proposedReplicaSpec);
            this.primeHelper.addPrimeInfo(pInfo);
            this.replica2HelperMap.put(subTask, pInfo);
            // Source IDs are known here only when an existing template was found; otherwise the
            // internal template callback supplies them after the template is prepared.
            if (this.sourceVmMoId != null && this.sourceVmSnapshotMoId != null) {
               subTask.setSourceVmMoId(this.sourceVmMoId);
               subTask.setSourceVmSnapshotMoId(this.sourceVmSnapshotMoId);
            }

            this.dynamicReplicaVmAction.addTask(subTask);
         }

         // Parents are built when requested or when any debug state other than NA is in effect.
         if (this.createParents || !VcConstants.INTERNAL_VM_DEBUG_STATE.NA.equals(this.debugSetting.getEffectiveInput())) {
            for (PrimeHelper.PrimeInfo pInfo : this.primeHelper.getPrimeInfos()) {
               for (InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec proposedParentSpec : pInfo.parentProposals) {
                  CPHost host = this.vcConnection.getHostByMoid(proposedParentSpec.placementSpec.getHostMoid());
                  // A parent proposal on a host not available for provisioning is dropped with a
                  // warning rather than failing the prime.
                  if (!host.isAvailableForProvisioning()) {
                     this.logger.warn("Skip Host: " + host.getMoid() + " is currently not availabe for provisioning.");
                  } else {
                     CPComputeResource cluster = this.vcConnection.getClusterForHost(host.getMoid());
                     if (cluster == null) {
                        // A host without a cluster aborts the whole lookup callback, unlike the
                        // skipped cases around it.
                        throw new CPException("Failed to retrieve Cluster for host " + host.getMoid());
                     }

                     if (cluster.isFailoverHost(host.getMoid())) {
                        this.logger.warn("Skip Host: " + host.getMoid() + " is currently failover host, cannot used for provisioning");
                     } else {
                        PrepareParentTemplateTask subTask = new PrepareParentTemplateTask(this.getRequest(), this.vcConnection, this.vapiSubsystem, this.primeSpec, proposedParentSpec, this.lookupSpec.computeOrrideSpec, this.debugSetting, this.createParents);
                        this.dynamicParentVmAction.addTask(subTask);
                        // Several parent tasks can map to the same PrimeInfo when one replica has
                        // several dependent parents.
                        this.parent2HelperMap.put(subTask, pInfo);
                     }
                  }
               }
            }
         }

      }
   }

   private ActionLink createDynamicActionLink(InternalVmType type) throws CPException {
      List<NoOpTask> subTaskList = new ArrayList<>();
      // Placeholder progress shares until the lookup decides the real work for this action.
      int shares = type == InternalVmType.INTERNAL_TEMPLATE ? 332 : (type == InternalVmType.REPLICA ? 540 : 165);
      // Replica placeholder with CBRC enabled: 540 + 500 = 1040 shares; without it, 540; parent
      // gets 165 and internal template 332.
      if (type == InternalVmType.REPLICA && this.primeSpec.computeSpec.enableCBRC) {
         shares += 500;
      }

      NoOpTask noOpTask = new NoOpTask(this.getRequest(), shares);
      subTaskList.add(noOpTask);
      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, subTaskList.toArray(new NoOpTask[subTaskList.size()]), this.srvEndpoint);
      switch(type) {
      case INTERNAL_TEMPLATE:
         this.dynamicInternalTemplateAction = action;
         break;
      case REPLICA:
         this.dynamicReplicaVmAction = action;
         break;
      case PARENT:
         this.dynamicParentVmAction = action;
         break;
      default:
         // Any InternalVmType other than the three handled here fails the build.
         throw new CPException("Invalid Internal VM type: " + type.name());
      }

      // Recorded so resetNoOpTasksIfNecessary can reset this placeholder later.
      this.noOpTaskList.add(noOpTask);
      ActionLink actionLink = new ActionLink(action, null, this.getPostActionExecute(type), null);
      return actionLink;
   }

   /**
    * Parent actions get no callback because nothing downstream consumes their results.
    */
   private PostActionExecute getPostActionExecute(InternalVmType type) {
      PostActionExecute postActionExecute;
      switch(type) {
      case INTERNAL_TEMPLATE:
         postActionExecute = this.getITPostActionExecute();
         break;
      case REPLICA:
         postActionExecute = this.getReplicaPostActionExecute();
         break;
      case PARENT:
         postActionExecute = null;
         break;
      default:
         postActionExecute = null;
      }

      return postActionExecute;
   }

   private PostActionExecute getITPostActionExecute() {
      return new PostActionExecute() {
         @Override
         public void invoke(Action inheritAction) throws CPException {
            // Only the first PrepareInternalTemplateTask is used; if the action holds just the
            // placeholder, the IDs set during lookup are kept.
            for (Task subTask : PrimeInternalVmsTask.this.dynamicInternalTemplateAction.getTasks()) {
               if (subTask instanceof PrepareInternalTemplateTask) {
                  PrepareInternalTemplateTask itTask = (PrepareInternalTemplateTask)subTask;
                  PrimeInternalVmsTask.this.sourceVmMoId = itTask.getInternalTemaplateMoId();
                  PrimeInternalVmsTask.this.sourceVmSnapshotMoId = itTask.getInternalTemaplateSnapshotMoId();
                  break;
               }
            }

            if (!PrimeInternalVmsTask.this.doItOnly) {
               // Pushes the IDs to every replica task, including those created before the template
               // existed and so lacking them.
               for (Task subTask : PrimeInternalVmsTask.this.dynamicReplicaVmAction.getTasks()) {
                  if (subTask instanceof PrepareReplicaTask) {
                     PrepareReplicaTask replicaTask = (PrepareReplicaTask)subTask;
                     replicaTask.setSourceVmMoId(PrimeInternalVmsTask.this.sourceVmMoId);
                     replicaTask.setSourceVmSnapshotMoId(PrimeInternalVmsTask.this.sourceVmSnapshotMoId);
                  }
               }

            }
         }
      };
   }

   private PostActionExecute getReplicaPostActionExecute() {
      return new PostActionExecute() {
         @Override
         public void invoke(Action inheritAction) throws CPException {
            if (!PrimeInternalVmsTask.this.doItOnly) {
               for (Task subTask : PrimeInternalVmsTask.this.dynamicReplicaVmAction.getTasks()) {
                  if (subTask instanceof PrepareReplicaTask) {
                     PrepareReplicaTask replicaTask = (PrepareReplicaTask)subTask;
                     // Every PrepareReplicaTask was put in this map when it was created, so each
                     // lookup finds the PrimeInfo it was paired with.
                     PrimeHelper.PrimeInfo pInfo = PrimeInternalVmsTask.this.replica2HelperMap.get(replicaTask);
                     pInfo.replicaVm = replicaTask.getResultingReplicaVm();
                     pInfo.replicaSsMoId = replicaTask.getResultingSnapshotMoId();
                  }
               }

               // Same condition as when parent tasks were created; otherwise the parent action
               // holds only its placeholder.
               if (PrimeInternalVmsTask.this.createParents || !VcConstants.INTERNAL_VM_DEBUG_STATE.NA.equals(PrimeInternalVmsTask.this.debugSetting.getEffectiveInput())) {
                  for (Task subTask : PrimeInternalVmsTask.this.dynamicParentVmAction.getTasks()) {
                     if (subTask instanceof PrepareParentTemplateTask) {
                        PrepareParentTemplateTask parentTask = (PrepareParentTemplateTask)subTask;
                        PrimeHelper.PrimeInfo pInfo = PrimeInternalVmsTask.this.parent2HelperMap.get(parentTask);
                        parentTask.setReplicaVm(pInfo.replicaVm);
                        parentTask.setReplicaVmSnapshot(pInfo.replicaSsMoId);
                     }
                  }
               }

            }
         }
      };
   }

   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      // Unsupported versions fail before any link is created.
      version.validateVersionSupport();
      List<ActionLink> links = new ArrayList<>();
      // Link order is folders, lookup, internal template, then replica and parent; the lookup
      // callback fills actions whose fields are assigned further down this list.
      links.add(this.createActionLinkForFolderCreation(this.primeSpec.masterVmSpec));
      links.add(this.createActionLinkForInternalVmLookup(this.tagAsPrimed));
      links.add(this.createDynamicActionLink(InternalVmType.INTERNAL_TEMPLATE));
      if (!this.doItOnly) {
         links.add(this.createDynamicActionLink(InternalVmType.REPLICA));
         links.add(this.createDynamicActionLink(InternalVmType.PARENT));
      }

      return links;
   }

   InternalVmLookupSpec getLookupSpec() {
      return this.lookupSpec;
   }
}
