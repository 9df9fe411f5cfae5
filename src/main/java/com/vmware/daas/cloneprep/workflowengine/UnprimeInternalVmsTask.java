/*
 * Unprimes the internal VMs of one image (the internal template, the replicas and the parent
 * templates) as a single task whose action list is partly filled in at run time. The constructor
 * validates the spec, opens a vCenter connection, takes an inter-task lock keyed on the master VM
 * and calls build. build lays out an optional folder deletion, a lookup action and three
 * placeholder actions. When the lookup action finishes, its callback decides for each VM whether
 * work is needed, adds unprime subtasks to the placeholders, and recomputes the task's shares from
 * the enlarged action list.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.DestroyEntityAction;
import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.internalvm.PrimeHelper;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.AdFault;
import com.vmware.daas.cloneprep.service.Fault;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.ServiceFactory;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Task to handle clean up of internal Vm's:
 * <p>
 * Internal Template
 * Parent Template
 * Replicas
 */
public class UnprimeInternalVmsTask extends Task implements ActionListGenerator {
   private static final CPLogger logger = new CPLogger(UnprimeInternalVmsTask.class);
   private final IVcConnection vcConnection;
   private final ServiceEndPoint srvEndpoint;
   private final ResourcePrimingSpec unprimeSpec;
   private final InternalVmLookupSpec lookupSpec;
   /**
    * Resource pool moid from the compute spec; used to find the cleanup folder and handed to every
    * replica subtask and debug-state helper.
    */
   private String rpMoid;
   private DebugSettingHelper debugSetting; // non-null
   /**
    * Placeholder actions assigned by createDynamicActionLink during build; the lookup callback
    * appends real subtasks to them, so build must have run before that callback fires.
    */
   private ExecuteMultipleTasksAction dynamicReplicaVmAction;
   private ExecuteMultipleTasksAction dynamicInternalTemplateAction;
   private ExecuteMultipleTasksAction dynamicParentVmAction;
   /**
    * Collects, for each replica queued for handling, the parent proposals that depend on it; the
    * parent loop in handleReplicaAndParentVmActionPostLookup turns them into parent subtasks.
    */
   private final PrimeHelper primeHelper = new PrimeHelper();



   public UnprimeInternalVmsTask(Request request, ResourcePrimingSpec unprimeSpec, InternalVmLookupSpec lookupSpec,
         DebugSettingHelper debugSetting)
         throws CPException {
      super(request);
      Assert.notNull(unprimeSpec, "ResourcePrimingSpec is null");
      this.unprimeSpec = unprimeSpec;
      Assert.notNull(unprimeSpec.vcConnSpec, "VcConnectionSpec is null");
      VimClientConfig vcConfig = new VimClientConfig(
            unprimeSpec.vcConnSpec.vcConnId.urlEndPoint,
            unprimeSpec.vcConnSpec.vcConnId.userName,
            unprimeSpec.vcConnSpec.password, true, unprimeSpec.vcConnSpec.sslCertThumbprint,
            unprimeSpec.vcConnSpec.sslCertThumbprintAlgo,
            unprimeSpec.vcConnSpec.computePolicies, unprimeSpec.vcConnSpec.featureSet,
            Boolean.TRUE.equals(unprimeSpec.vcConnSpec.parentsDisabled));
      // Shared endpoint for every ExecuteMultipleTasksAction created by this task.
      this.srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other,
            unprimeSpec.vcConnSpec.vcConnId.urlEndPoint);
      this.vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
      Assert.notNull(vcConnection, "vcConnection is null");

      // Unlike masterVmSpec, computeSpec is dereferenced here without its own assertion.
      this.rpMoid = unprimeSpec.computeSpec.resourcePoolMoId;
      Assert.notNull(unprimeSpec.masterVmSpec, "Master VM spec is null");
      Assert.notNull(lookupSpec, "InternalVmLookupSpec is null");
      this.lookupSpec = lookupSpec;
      Assert.notNull(debugSetting, "debugSetting is null");
      Assert.notNull(debugSetting.getEffectiveInput(), "debugSetting effectiveInput is null");
      this.debugSetting = debugSetting;

      // build reads vcConnection, unprimeSpec, rpMoid, lookupSpec, srvEndpoint and debugSetting,
      // so all of them must be set above this call. A non-empty cleanup folder makes build throw,
      // which fails the constructor.
      this.addActionLinks(build(vcConnection.getVcVersion()));
      // The lock is derived from the master VM's core properties, read through the connection
      // using the lookup spec.
      this.setInterTaskLock(LockManager.createImageLinkLock(
            InternalVmLookupUtil.getMasterVmCoreProperties(vcConnection, lookupSpec), this.getClass()));
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      // Shares start at the dynamic-task default because the real action count is only known once
      // the lookup callback recomputes it.
      taskDo.setTotalShares(Util.getInitialSharesForDynamicTask());
      this.setTaskState(taskDo);
   }

   /**
    * Builds the lookup action whose post-execute callback fills the three placeholder actions from
    * the lookup's results.
    */
   private ActionLink createActionLinkForInternalVmLookup() throws CPException {
      InternalVmLookupTask lookupTask = new InternalVmLookupTask(this.getRequest(), vcConnection,
            lookupSpec, true, InternalVmViewGenerator.PRIME_BEHAVIOR.UNPRIME, null);
      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, new InternalVmLookupTask[] {lookupTask},
            srvEndpoint);
      ActionLink actionLink = new ActionLink(action, null,
            new PostActionExecute() {
               @Override
               public void invoke(Action inheritAction) throws CPException {
                  // Subtasks are added only when the lookup reports work to do; otherwise each
                  // placeholder keeps just its NoOpTask and the shares keep their initial value.
                  if (InternalVmLookupUtil.workNeededForPriming(vcConnection, lookupTask,
                        debugSetting.isCheckNeededForDebugState())) {
                     handleInternalTemplateActionPostLookup(lookupTask);
                     handleReplicaAndParentVmActionPostLookup(lookupTask);
                     // Recomputed after both handlers so progress accounts for every subtask they
                     // appended.
                     taskState.setTotalShares(Util.getTotalShares(getActions()));
                  }
               }
            }, null);
      return actionLink;
   }

   /**
    * Queues an UnprimeInternalTemplateTask only when an internal template exists and its debug
    * state or disabled methods must change.
    */
   private void handleInternalTemplateActionPostLookup(InternalVmLookupTask lookupTask) throws CPException {
      CPVirtualMachine internalTemplate = lookupTask.getExistingInternalTemplate();
      if (internalTemplate == null) {
         // Nothing to do
         return;
      }

      if (logger.isDebugEnabled()) {
         logger.debug("Handle internal template action post look up for existing Internal Template VM: "
               + internalTemplate.getMoid());
      }

      // Registers the AD connection under the template's computer host name before deciding on the
      // subtask, so it is cached even when no subtask is added.
      cacheAdConnectionIfNecessary(internalTemplate.getComputerHostName(), unprimeSpec.adConnSpec);

      // The helper pairs the requested debug state with this particular VM, so the check below can
      // compare the two.
      DebugSettingHelper debugHelper = new DebugSettingHelper(debugSetting.getEffectiveInput(),
            internalTemplate);
      ChangeDebugStateAndDisableMethods debugUtil = new ChangeDebugStateAndDisableMethods(this,
            vcConnection, debugHelper, rpMoid);
      if (debugUtil.isChangeDebugStateAndDisabledMethodsNeeded()) {

         UnprimeInternalTemplateTask itTask = new UnprimeInternalTemplateTask(this.getRequest(), vcConnection,
               unprimeSpec, debugHelper);

         dynamicInternalTemplateAction.addTask(itTask);
      }
   }

   /**
    * Registers the AD connection spec for a machine and then validates it. A null spec is ignored.
    * A spec without a connection id is logged and skipped before registration.
    */
   private void cacheAdConnectionIfNecessary(String machineName, AdConfig.AdConnectionSpec adConnSpec) {
      if (adConnSpec == null) {
         // Nothing to do
         return;
      }

      if (adConnSpec.adConnId == null) {
         logger.error("AdConnectionSpec is missing connection id.");
         return;
      }

      addAdConnectionSpec(machineName, adConnSpec);

      // Registration has already happened, so a failed validation leaves the spec cached; the
      // AdFault is logged with the fqdn and not rethrown.
      try {
         // Validation failures are only logged
         ServiceFactory.getInstance().getAdService().validateAdConnection(adConnSpec,
               adConnSpec.containerPath);
      } catch (AdFault adFault) {
         logger.error("Failed to validate Ad Connection. fqdn="+adConnSpec.adConnId.fqdn);
      }
   }

   /**
    * Walks every proposed replica and queues an UnprimeReplicaTask for each one that needs it,
    * recording its dependent parents. Parent subtasks are then queued from those records.
    */
   private void handleReplicaAndParentVmActionPostLookup(InternalVmLookupTask lookupTask) throws CPException {
      InternalVmViewGenerator.ProposedInternalVmView proposedView = lookupTask.getProposedView();
      List<InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec> proposedReplicas =
            proposedView.getProposedReplicaVmSpecs();
      for (InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec proposedReplicaSpec : proposedReplicas) {
         String vmMoid = proposedReplicaSpec.modSpec.getVmMoid();
         // A proposal without a moid has no existing VM to unprime.
         if (vmMoid == null) {
            // Nothing to do
            continue;
         }

         if (logger.isDebugEnabled()) {
            logger.debug("Handle replica VM action post look up for VM: " + vmMoid);
         }

         CPVirtualMachine replicaVm = null;
         boolean isHandleReplicaNeeded = proposedReplicaSpec.modSpec.getDoPrime() ==
            InternalVmViewGenerator.PRIME_BEHAVIOR.UNPRIME;
         // Example: doPrime is not UNPRIME, a debug check is required, the replica's debug state
         // is "OFF" and the effective input is ON. "OFF" differs from "ON", so the replica is
         // handled. A null debug state also differs, because StringUtils.equals treats null as
         // unequal to any string.
         if (!isHandleReplicaNeeded && debugSetting.isCheckNeededForDebugState()) {
            // We may not need to unprime the replica, but we still need to check if its
            // debug state needs to be updated
            replicaVm = vcConnection.getVirtualMachineByMoid(vmMoid);
            isHandleReplicaNeeded = !StringUtils.equals(replicaVm.getDebugState(), debugSetting.getEffectiveInput().name());
         }

         if (isHandleReplicaNeeded) {
            // The VM is fetched here only when the UNPRIME branch skipped the debug-state lookup
            // above, so it is not read twice.
            if (replicaVm == null) {
               replicaVm = vcConnection.getVirtualMachineByMoid(vmMoid);
            }

            DebugSettingHelper debugHelper = new DebugSettingHelper(debugSetting.getEffectiveInput(),
                  replicaVm);
            UnprimeReplicaTask subTask = new UnprimeReplicaTask(this.getRequest(), vcConnection,
                  vmMoid, rpMoid, debugHelper);

            // Propagate info to ParentVM handling
            PrimeHelper.PrimeInfo pInfo = new PrimeHelper.PrimeInfo();
            // Only replicas that are actually handled contribute parent proposals, so parents of
            // untouched replicas get no subtask.
            pInfo.parentProposals = proposedView.getDependentParentVmSpecs(proposedReplicaSpec);
            primeHelper.addPrimeInfo(pInfo);

            dynamicReplicaVmAction.addTask(subTask);
         }
      }

      // Only handle parent VMs when the debug state is not NA
      if (!VcConstants.INTERNAL_VM_DEBUG_STATE.NA.equals(debugSetting.getEffectiveInput())) {
         // With the effective input NA, no parent subtask is created even though replicas may have
         // been queued above.
         for (PrimeHelper.PrimeInfo pInfo : primeHelper.getPrimeInfos()) {
            for (InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec proposedParentSpec : pInfo.parentProposals) {
               // The parent VM is not looked up here, so no VM is passed to the debug helper
               DebugSettingHelper debugHelper = new DebugSettingHelper(debugSetting.getEffectiveInput(),
                     null);
               UnprimeParentTemplateTask subTask = new UnprimeParentTemplateTask(this.getRequest(),
                     vcConnection, unprimeSpec, proposedParentSpec, debugHelper);

               dynamicParentVmAction.addTask(subTask);
            }
         }
      }
   }

   /**
    * Returns the folder moid used for internal Vm's vmFolder selection if
    * folder deletion action needs to be added
    * Otherwise returns null
    */
   private String getFolderMoidForDeletion() throws CPException {
      // Cleanup applies only when a template spec exists and asks for it; a missing folder also
      // yields null, and then no deletion link is added.
      if (unprimeSpec.templateSpec != null && unprimeSpec.templateSpec.unprimeCleanup) {
         CPFolder folder = vcConnection.getFolderForRPByName(unprimeSpec.templateSpec.folderName, rpMoid);
         if (folder == null) {
            return null;
         }

         // Force get the folder in case it is obsolete so we can
         // check if any children exist
         folder = vcConnection.refreshAndGetFolderByMoid(folder.getMoid());
         // Runs during build, so an occupied folder fails the whole task at construction. Example:
         // two children give "Folder <name> contains 2 child resources. Failed to delete folder."
         // with FOLDER_OCCUPIED_FAULT.
         if (folder.getChildEntity() != null && folder.getChildEntity().length != 0) {
            String errorStr = String.format("Folder %s contains %d child resources. Failed to delete folder.",
                  unprimeSpec.templateSpec.folderName, folder.getChildEntity().length);
            logger.error(errorStr);
            throw new CPException(errorStr, Fault.FaultType.FOLDER_OCCUPIED_FAULT);
         }

         return folder.getMoid();
      }

      return null;
   }

   /**
    * Deletion link; the folder moid found at build time is captured and supplied to the destroy
    * action when it runs.
    */
   private ActionLink createActionLinkForDeleteFolder(String folderMoId) throws CPException {
      DestroyEntityAction destroyFolderAction = new DestroyEntityAction(this,
            vcConnection, rpMoid);
      ActionLink actionLink = new ActionLink(destroyFolderAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new DestroyEntityAction.ExecuteParam(folderMoId, MoType.FOLDER);
               }
            }, null, null);
      return actionLink;
   }

   private ActionLink createDynamicActionLink(InternalVmType type)
         throws CPException {

      // Seeded with one NoOpTask so the placeholder has a task to run even when the lookup adds
      // nothing.
      List<NoOpTask> subTaskList = new ArrayList<NoOpTask>();
      subTaskList.add(new NoOpTask(this.getRequest()));
      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, subTaskList.toArray(
            new NoOpTask[subTaskList.size()]), srvEndpoint);

      // Stores the action in the field for its type so the lookup callback can append to it later.
      switch (type) {
         case INTERNAL_TEMPLATE:
            this.dynamicInternalTemplateAction = action;
            break;
         case REPLICA:
            this.dynamicReplicaVmAction = action;
            break;
         case PARENT:
            this.dynamicParentVmAction = action;
            break;
         // Any InternalVmType other than these three is rejected.
         default:
            throw new CPException("Invalid Internal VM type: " + type.name());
      }

      ActionLink actionLink = new ActionLink(action, null, null, null);
      return actionLink;
   }

   /**
    * Link order: folder deletion if any, then lookup, then the internal template, replica and
    * parent placeholders. The lookup link comes before the placeholders it fills.
    */
   @Override
   public List<ActionLink> build(VcVersion version)
         throws CPException {
      version.validateVersionSupport();
      List<ActionLink> links = new ArrayList<ActionLink>();

      String folderMoid = getFolderMoidForDeletion();
      if (folderMoid != null) {
         links.add(createActionLinkForDeleteFolder(folderMoid));
      }

      links.add(createActionLinkForInternalVmLookup());

      links.add(createDynamicActionLink(InternalVmType.INTERNAL_TEMPLATE));

      links.add(createDynamicActionLink(InternalVmType.REPLICA));

      links.add(createDynamicActionLink(InternalVmType.PARENT));

      return links;
   }
}
