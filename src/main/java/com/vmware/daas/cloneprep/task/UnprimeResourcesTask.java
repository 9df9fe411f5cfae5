package com.vmware.daas.cloneprep.task;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.action.cpe.GetVmInfoAction;
import com.vmware.daas.cloneprep.action.cpe.ListVmAction;
import com.vmware.daas.cloneprep.common.CPAssertException;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.CpeUtil;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.providersubsystem.ProviderConnectionFactory;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.TemplateSpec;
import com.vmware.daas.cloneprep.workflowengine.ActionLink;
import com.vmware.daas.cloneprep.workflowengine.LockManager;
import com.vmware.daas.cloneprep.workflowengine.NoOpTask;
import com.vmware.daas.cloneprep.workflowengine.ProgressRegisterableTask;
import com.vmware.daas.cloneprep.workflowengine.ServiceEndPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lists pool and internal VMs, then decides at run time, in the last action's pre-callback,
 * whether to append an UnprimeCleanupTask.
 */
public class UnprimeResourcesTask extends ProgressRegisterableTask
{
   private static final CPLogger logger = new CPLogger(UnprimeResourcesTask.class);
   protected final IProviderConnection providerConnection;
   private final ResourcePrimingSpec unprimeSpec;
   private final TemplateSpec.VmContainerType vmContainerType;
   private List<VmInfo> internalVmList;
   /**
    * Filled only when containers are supported and cleanup is requested;
    * isDeleteVmContainerRequired returns before reading it otherwise.
    */
   private List<VmInfo> poolVmList;
   private final boolean unprimeCleanup;
   /**
    * Set during build(); the pre-callback appends the cleanup task to it.
    */
   private ExecuteMultipleTasksAction dynamicAction;

   public UnprimeResourcesTask(Request request, ResourcePrimingSpec unprimeSpec) throws CPException
   {
      super(request);

      this.unprimeSpec = unprimeSpec;

      providerConnection = ProviderConnectionFactory.getInstance()
              .getProviderConnection(unprimeSpec.providerConnSpec);
      Assert.notNull(providerConnection, "providerConnection is null");

      // Based on the support of VM containers on the underlying provider, update VM container
      // type. This will be used to build actions - either with or without VM container support (based
      // on the hypervisor). In other words, a VM-container-type other than "NONE" means that we are
      // dealing with a hypervisor that supports VM containers
      vmContainerType = providerConnection.getHypervisorCapabilities().getSupportedVmContainerType();

      unprimeCleanup = unprimeSpec.templateSpec.unprimeCleanup;
      if (unprimeCleanup) {
         logger.info("Unprime cleanup is requested");
      }

      addActionLinks(build());
      // Keyed on the internal template UUID, so other CPE operations on the same internal template
      // are serialized with this task.
      LockManager.InterTaskLock lock = LockManager.createInternalTemplateCpeOperationLock(
              unprimeSpec.itMachineUUID, this.getClass());

      setCpeInterTaskLock(lock);

      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      // Initial dynamic shares are used because the cleanup sub-task is only known at run time.
      taskDo.setTotalShares(Util.getInitialSharesForDynamicTask());
      setTaskState(taskDo);
   }

   private ActionLink createActionLinkToListPoolVMs()
   {
      TemplateSpec templateSpec =
              CpeUtil.getTemplateSpecForVmContainer(unprimeSpec.templateSpec,
                      "PoolVMs");

      ListVmAction listPoolVMsAction = new ListVmAction(this, providerConnection, templateSpec);

      PostActionExecute getPoolVMs = inheritAction -> {
         poolVmList = listPoolVMsAction.getVms();
         // Null means the listing failed; an empty list is a valid result meaning the container
         // has no VMs.
         if (poolVmList == null) {
            throw new CPException("Failed to list the pool VMs");
         }

         logger.debug("Found {} pool VMs in container", poolVmList.size());
      };

      return new ActionLink(listPoolVMsAction, null, getPoolVMs, null);
   }

   private ActionLink createActionLinkToListInternalVMs()
   {
      TemplateSpec templateSpec =
              CpeUtil.getTemplateSpecForVmContainer(unprimeSpec.templateSpec,
                      "InternalVMs");

      ListVmAction listInternalVMsAction = new ListVmAction(this, providerConnection, templateSpec);

      PostActionExecute getInternalVMs = inheritAction -> {
         internalVmList = listInternalVMsAction.getVms();
         if (internalVmList == null) {
            throw new CPException("Failed to list internal VMs");
         }

         logger.debug("Found {} internal VMs in container: {}", internalVmList.size(),
                 internalVmList.stream().map(vm -> vm.name).toList());
      };

      return new ActionLink(listInternalVMsAction, null, getInternalVMs, null);
   }

   private ActionLink createActionLinkToGetInternalVMs()
   {
      TemplateSpec templateSpec =
              CpeUtil.getTemplateSpecForVmContainer(unprimeSpec.templateSpec,
                      "InternalVMs");

      VmInfoSpec itVmInfoSpec = CpeUtil.buildVmInfoSpec(templateSpec, unprimeSpec.itMachineUUID,
              unprimeSpec.itMachineName);

      GetVmInfoAction getVmInfoAction = new GetVmInfoAction(this, providerConnection, itVmInfoSpec,
              0);

      PostActionExecute postAction = inheritAction -> {
         VmInfo itVmInfo = getVmInfoAction.getVmInfo();
         // Unlike the list callbacks, a null result here is not an error.
         if (itVmInfo == null) {
            // A null response is treated like an empty list
            logger.debug("No internal template VM found with name {}",
                    unprimeSpec.itMachineName);
            internalVmList = new ArrayList<>();
         } else {
            logger.debug("Found internal template VM with name {}", itVmInfo.name);
            // List.of gives an immutable single-element list; the list is only read afterwards.
            internalVmList = List.of(itVmInfo);
         }
      };

      return new ActionLink(getVmInfoAction, null, postAction, null);
   }

   private ActionLink createDynamicActionLink() throws CPException
   {
      List<NoOpTask> subTaskList = new ArrayList<>();
      // The action starts with a single NoOpTask; any cleanup task is appended later by the
      // pre-callback.
      subTaskList.add(new NoOpTask(getRequest()));

      ServiceEndPoint srvEndPoint = new ServiceEndPoint(unprimeSpec.providerConnSpec);

      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
              subTaskList.toArray(new NoOpTask[subTaskList.size()]), srvEndPoint);
      dynamicAction = action; // Capture the action to dynamically add tasks later

      // Callback before executing the action adds the cleanup task, if needed
      PreActionExecute checkForCleanup = (() -> {
         addUnprimeCleanupDynamicAction();

         // No execute parameter is passed to the action.
         return null;
      });

      return new ActionLink(action, checkForCleanup, null, null);
   }

   // Check if IT VM deletion is requested (given IT VM exists). Also, check if vm-container has to
   // be deleted. Cleanup of the resources occurring on vm-container should be done only if:
   //    a. unprime cleanup requested
   //    b. vm-container is supported on the provider
   //    c. no more pool VMs exist
   //    d. and internal template-vm is the last internal vm in the list
   private void addUnprimeCleanupDynamicAction() throws CPException
   {
      // Matching is by name, not UUID. internalVmList is non-null here, since each listing
      // callback either sets it or throws.
      boolean itVmExists = !internalVmList.isEmpty()
              && internalVmList.stream().anyMatch(vm -> unprimeSpec.itMachineName.equals(vm.name));

      if (itVmExists) {
         logger.debug("Specified IT VM {} marked for deletion", unprimeSpec.itMachineName);
      }

      // May throw, which stops the task before any cleanup task is added.
      boolean deleteVmContainers = isDeleteVmContainerRequired();

      // If requested, take cleanup action for either vm-container or IT VM resources, or both
      if (itVmExists || deleteVmContainers) {
         // itVmExists becomes deleteInternalTemplate, so the template is deleted only if it was
         // actually found.
         dynamicAction.addTask(
                 new UnprimeCleanupTask(request, unprimeSpec, itVmExists, deleteVmContainers));
      }
   }

   private boolean isDeleteVmContainerRequired() throws CPException
   {
      if (!unprimeCleanup) {
         return false;
      }

      if (!isVmContainerSupported()) {
         logger.debug("Provider {} does not support VM containers.", providerConnection.getProviderConnectionSpec().providerConnId);

         return false;
      }

      // This throws rather than returning false, so cleanup requested while pool VMs remain fails
      // the whole task, including IT VM deletion.
      if (!poolVmList.isEmpty()) {
         logger.warn("VM container cannot be deleted because it still contains {} pool VMs.", poolVmList.size());
         throw new CPException("VM container deletion was requested (unprimeCleanup=true), but it still contains pool VMs. " +
                 "Retry after deleting the pool VMs, or run unprime without cleanup if container deletion is not required.");
      }

      // The internal container is expected to contain only the internal VM. If VMs other than the
      // internal VM exist in the vm-container, VM container cannot be deleted
      if (internalVmList.size() > 1) {
         logger.warn("VM container cannot be deleted because it still contains {} internal VMs.", internalVmList.size());
         throw new CPException("VM container deletion was requested (unprimeCleanup=true), but it contains multiple IT VMs. " +
                 "Retry container deletion with unprime after all other IT VMs are deleted.");
      }

      // The input spec & the container's only VM are expected to match
      if (!internalVmList.isEmpty() && !unprimeSpec.itMachineName.equals(internalVmList.get(0).name)) {
         throw new CPAssertException(String.format("Internal VM %s is expected to be the only VM in the " +
                         "container, but found VM %s", unprimeSpec.itMachineName,
                 internalVmList.get(0).name));
      }

      // Reached only when cleanup is requested, containers are supported, the pool is empty and at
      // most the IT VM remains.
      return true;
   }

   private boolean isVmContainerSupported()
   {
      return !TemplateSpec.VmContainerType.NONE.equals(vmContainerType);
   }

   public List<ActionLink> build() throws CPException
   {
      List<ActionLink> links = new ArrayList<>();

      // Without container support, no pool listing is needed, since isDeleteVmContainerRequired
      // returns false first; the IT VM is fetched directly by name and UUID.
      if (isVmContainerSupported()) {
         // Get the list of pool VMs to delete vm-container correctly. For instance, VM-container
         // should NOT be deleted if any pool vms still exist in that container. Also, we are getting
         // internal VM from containers
         if (unprimeCleanup) {
            // The pool listing is only needed to decide whether the containers may be deleted.
            links.add(createActionLinkToListPoolVMs());
         }
         links.add(createActionLinkToListInternalVMs());

      } else {
         links.add(createActionLinkToGetInternalVMs());
      }

      links.add(createDynamicActionLink());

      return links;
   }
}
