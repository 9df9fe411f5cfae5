/*
 * Builds the ordered cleanup chain that removes an unprimed internal template and its related
 * resources. The constructor resolves a provider connection from the spec and checks whether
 * clone-prep customization is in use. It then calls build(), which adds links according to two
 * flags: one deletes the internal template and possibly its AD computer account, the other deletes
 * both VM containers. Each link wraps a single action with no callbacks, so the actions run in
 * list order and pass no state to each other.
 */
package com.vmware.daas.cloneprep.task;

import com.vmware.daas.cloneprep.action.RemoveFromAdDomainAction;
import com.vmware.daas.cloneprep.action.cpe.DeleteAllSnapshotsAction;
import com.vmware.daas.cloneprep.action.cpe.DeleteTemplateAction;
import com.vmware.daas.cloneprep.action.cpe.DeleteVmAction;
import com.vmware.daas.cloneprep.action.cpe.DeleteVmContainerAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.CpeUtil;
import com.vmware.daas.cloneprep.common.util.InputSpecUtil;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.model.cpe.TemplateVmSpec;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.providersubsystem.ProviderConnectionFactory;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneDeleteSpec;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.TemplateSpec;
import com.vmware.daas.cloneprep.workflowengine.ActionLink;
import com.vmware.daas.cloneprep.workflowengine.ProgressRegisterableTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UnprimeCleanupTask extends ProgressRegisterableTask
{
   private static final CPLogger logger = new CPLogger(UnprimeCleanupTask.class);
   private final IProviderConnection providerConnection;
   private final ResourcePrimingSpec unprimeSpec;
   /**
    * True only when the guest customization spec selects clone-prep; the AD account removal is
    * considered only in that case.
    */
   private final boolean useClonePrep;
   private final boolean deleteInternalTemplate;
   private final boolean deleteVmContainers;
   private final boolean isLinuxVm;

   public UnprimeCleanupTask(Request request, ResourcePrimingSpec unprimeSpec,
                             boolean deleteInternalTemplate, boolean deleteVmContainers)
           throws CPException
   {
      super(request);

      this.unprimeSpec = unprimeSpec;
      this.deleteInternalTemplate = deleteInternalTemplate;
      this.deleteVmContainers = deleteVmContainers;

      providerConnection = ProviderConnectionFactory.getInstance()
              .getProviderConnection(unprimeSpec.providerConnSpec);
      // The constructor fails here, before build(), because build() queries this connection for
      // hypervisor capabilities.
      Assert.notNull(providerConnection, "providerConnection is null");

      useClonePrep = InputSpecUtil.isClonePrepCustomization(unprimeSpec.guestCustSpec);

      isLinuxVm = false;  // Always treated as a Windows VM

      addActionLinks(build());

      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      // Uses the initial share value for dynamic tasks rather than a count of the links just
      // added.
      taskDo.setTotalShares(Util.getInitialSharesForDynamicTask());
      setTaskState(taskDo);
   }

   /**
    * In the non-prime-to-template path, this link is placed before the template VM deletion, so
    * snapshots are removed first.
    */
   private ActionLink constructActionLinkToDeleteAllSnapshotsOfInternalTemplate()
   {
      // Resolve the VM container location of internal template
      TemplateSpec templateSpec =
              CpeUtil.getTemplateSpecForVmContainer(unprimeSpec.templateSpec,
                      "InternalVMs");

      VmInfoSpec itVmInfoSpec = CpeUtil.buildVmInfoSpec(templateSpec,
              unprimeSpec.itMachineUUID, unprimeSpec.itMachineName);

      // Index 0 selects the internal template, the only machine this spec is built from.
      DeleteAllSnapshotsAction deleteAllSnapshotsAction = new DeleteAllSnapshotsAction(this,
              providerConnection, itVmInfoSpec, 0);

      return new ActionLink(deleteAllSnapshotsAction, null, null, null);
   }

   private ActionLink createActionLinkToDeleteInternalTemplate()
   {
      // Resolve the VM container location of internal template
      TemplateSpec templateSpec =
              CpeUtil.getTemplateSpecForVmContainer(unprimeSpec.templateSpec,
                      "InternalVMs");
      CloneDeleteSpec internalTemplateDeleteSpec = CpeUtil.buildCloneDeleteSpec(templateSpec,
              unprimeSpec.itMachineUUID, unprimeSpec.itMachineName);

      DeleteVmAction deleteInternalTemplateAction = new DeleteVmAction(this,
              providerConnection, internalTemplateDeleteSpec, 0);

      ActionLink actionLink = new ActionLink(deleteInternalTemplateAction, null, null, null);

      return actionLink;
   }

   /**
    * Reading the container type from the hypervisor capabilities can throw CPException, which is
    * why this method and build() declare it.
    */
   private ActionLink createActionLinkToDeletePrimedTemplate() throws CPException
   {
      TemplateSpec.VmContainerType vmContainerType =
              providerConnection.getHypervisorCapabilities().getSupportedTemplateContainerType();
      TemplateVmSpec templateVmSpec =
              CpeUtil.buildTemplateVmSpecForItVm(unprimeSpec, vmContainerType, false);
      DeleteTemplateAction deleteTemplateAction = new DeleteTemplateAction(this,
              providerConnection, templateVmSpec);

      return new ActionLink(deleteTemplateAction, null, null, null);
   }

   private ActionLink createActionLinkToRemoveAdAccount()
   {
      // The computer name comes from itComputerName, not from the itMachineName used by the VM
      // deletions.
      RemoveFromAdDomainAction removeAdAcctAction = new RemoveFromAdDomainAction(this,
              unprimeSpec.adConnSpec, unprimeSpec.itComputerName, isLinuxVm);

      return new ActionLink(removeAdAcctAction, null, null, null);
   }

   private ActionLink createActionLinkToDeletePoolVmContainer()
   {
      TemplateSpec templateSpec =
              CpeUtil.getTemplateSpecForVmContainer(unprimeSpec.templateSpec,
                      "PoolVMs");
      // Targets the pool container; its sibling below targets the internal container, and build()
      // always adds the two together.
      DeleteVmContainerAction deletePoolVmContainerAction =
              new DeleteVmContainerAction(this, providerConnection, templateSpec);

      return new ActionLink(deletePoolVmContainerAction, null, null, null);
   }

   private ActionLink createActionLinkToDeleteInternalVmContainer()
   {
      TemplateSpec templateSpec =
              CpeUtil.getTemplateSpecForVmContainer(unprimeSpec.templateSpec,
                      "InternalVMs");
      DeleteVmContainerAction deleteInternalVmContainerAction =
              new DeleteVmContainerAction(this, providerConnection, templateSpec);

      return new ActionLink(deleteInternalVmContainerAction, null, null, null);
   }

   /**
    * Example: with deleteInternalTemplate true, no prime-to-template support, clone-prep in use,
    * no pre-created account and deleteVmContainers true, the result is five links: delete
    * snapshots, delete VM, remove AD account, delete pool container, delete internal container.
    * With both flags false, the list is empty.
    */
   public List<ActionLink> build() throws CPException
   {
      List<ActionLink> links = new ArrayList<>();

      if (deleteInternalTemplate) {
         // On prime-to-template hypervisors, a single template-delete action replaces the pair of
         // snapshot deletion followed by VM deletion.
         if (providerConnection.getHypervisorCapabilities().isPrimeToTemplate()) {
            links.add(createActionLinkToDeletePrimedTemplate());
         } else {
            links.add(constructActionLinkToDeleteAllSnapshotsOfInternalTemplate());
            links.add(createActionLinkToDeleteInternalTemplate());
         }

         // Now, remove AD accounts of the internal template
         if (useClonePrep) {

            // A pre-created computer account is left in place; only an account the flow created
            // itself is removed.
            if (!unprimeSpec.usePreCreatedItComputerAccount) {
               links.add(createActionLinkToRemoveAdAccount());
            } else {
               logger.debug("Skip deleting pre-created computer account for IT VM {}",
                       unprimeSpec.itMachineName);
            }
         }
      }

      // Finally, delete the vm-container(s)
      if (deleteVmContainers) {
         // The pool container is deleted before the internal container.
         links.add(createActionLinkToDeletePoolVmContainer());
         links.add(createActionLinkToDeleteInternalVmContainer());
      }

      return links;
   }
}
