/*
 * Handles one clone of a resync batch by choosing between resyncing the existing clone and
 * creating it from scratch. build always adds the inherited internal-VM lookup link first. It then
 * searches for a recompose clone or a surrogate with the clone's UUID: if neither exists it adds a
 * create link built from the matching creation spec, and otherwise it adds a resync link. The
 * resync link defers placement to a pre-execute callback, which at run time picks the full link,
 * replica VM, parent VM, host and clone datastore from the inherited existingView and stores them
 * on the ResyncSingleCloneTask. The constructor also sets an inter-task lock derived from the
 * master VM's core properties.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.service.SingleCloneResyncSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ResyncSingleCloneWrapperTask extends ProvisioningWrapperTask {
   private final CloneResyncSpec resyncSpec;
   private final SingleCloneResyncSpec singleCloneResyncSpec;

   public ResyncSingleCloneWrapperTask(Request request, IVcConnection vcConnection, boolean isLC, CloneResyncSpec resyncSpec,
                                       SingleCloneResyncSpec singleCloneResyncSpec) throws CPException {
      super(request, vcConnection, isLC);
      Assert.notNull(resyncSpec, "CloneResyncSpec is null");
      this.resyncSpec = resyncSpec;

      Assert.notNull(singleCloneResyncSpec, "SingleCloneResyncSpec is null");
      this.singleCloneResyncSpec = singleCloneResyncSpec;

      // lookupSpec is assigned before build is called, and the same spec is reused below to fetch
      // the master VM properties for the lock.
      lookupSpec = InternalVmLookupUtil.fromResyncSpec(resyncSpec);
      addActionLinks(build(this.vcConnection.getVcVersion()));

      LockManager.InterTaskLock imageLinkReadLock = LockManager.createImageLinkLock(
         InternalVmLookupUtil.getMasterVmCoreProperties(this.vcConnection, lookupSpec), this.getClass());
      setInterTaskLock(imageLinkReadLock);

      // Shares are totalled from the links that build registered, so this must come after
      // addActionLinks.
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);
   }

   /**
    * The ResyncSingleCloneTask is constructed here, but its filter, links, replica, parent, host
    * and datastore are filled in only when the callback below runs.
    */
   private ActionLink createActionLinkForResyncSingleCloneTask() throws CPException {
      final ResyncSingleCloneTask resyncSingleCloneTask =
         new ResyncSingleCloneTask(this.getRequest(), vcConnection, resyncSpec, singleCloneResyncSpec, isLC);

      // This endpoint takes its URL from the connection's service URL rather than from the resync
      // spec.
      final ServiceEndPoint srvEndpoint = new ServiceEndPoint(
         ServiceEndPoint.ServiceEndPointType.Other,
         vcConnection.getServiceUrl());
      final ExecuteMultipleTasksAction action =
         new ExecuteMultipleTasksAction(this, new ResyncSingleCloneTask[] { resyncSingleCloneTask }, srvEndpoint);

      final ActionLink actionLink = new ActionLink(action, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            final ResyncSingleCloneTask resyncCloneTask = resyncSingleCloneTask;
            final boolean isTiered = existingView.isTieringUsed();
            final InternalVmViewGenerator.LinkFilter filter = getFilterForCloning(resyncCloneTask.getAdvConfig(), isTiered);
            final List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks =
               existingView.getCandidateFullLinks(isLC, filter);
            // If no candidate full link matches the filter, the callback stops here before any
            // field of the resync task is set.
            Assert.notNullOrEmpty(fullLinks, "No full links for internal VMs found");
            resyncCloneTask.setFilter(filter);
            resyncCloneTask.setFullLinks(fullLinks);

            // Fast refresh skips link selection.
            if (resyncCloneTask.isFastRefresh()) {
               if (filter.useVgpu) {
                  // VGPU needs same host as recompose vm.
                  resyncCloneTask.setHost(resyncCloneTask.getRecomposeVm().getHost());
               }
               return null;
            }

            // The connection chooses one link out of the candidates, given the clone's name and
            // UUID, the filter and the isLC flag.
            final InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink selectedLink =
               vcConnection.getBestLink(fullLinks, singleCloneResyncSpec.cloneName, singleCloneResyncSpec.cloneUUID, filter, isLC);

            // Set the replica vm
            InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd dsLe = selectedLink.getDatastoreLinkEnd();
            Assert.notNull(dsLe, "DatastoreLinkEnd is missing from InternalVmLink");
            final CPVirtualMachine replicaVm = dsLe.getReplicaVm();
            Assert.notNull(replicaVm, "Replica VM missing from DatastoreLinkEnd");
            resyncCloneTask.setReplicaVm(replicaVm);

            // Set parent Vm object
            InternalVmViewGenerator.ExistingInternalVmView.HostLinkEnd hLe = selectedLink.getHostLinkEnd();
            // A parent VM is required and set only when isLC is false; in isLC mode the host link
            // end is not consulted for it.
            if (!isLC) {
               Assert.notNull(hLe, "HostLinkEnd is missing from InternalVmLink");
               final CPVirtualMachine parentVm = hLe.getParentVm();
               Assert.notNull(parentVm, "Parent VM missing from HostLinkEnd");
               resyncCloneTask.setParentVm(parentVm);
            }

            // This is true only when vGPU is requested and the replica's datastore is not
            // multi-host. For example, with isLC=true, useVgpu=true and a single-host datastore,
            // the host is taken from the link and the tiering branch below is skipped.
            final boolean gpuOnLocalDatastore = filter.useVgpu && !dsLe.getDatastore().isMultipleHostAccess();
            if (!isLC || gpuOnLocalDatastore) {
               // Set the host
               final CPHost selectedHost = hLe.getHost();
               Assert.notNull(selectedHost, "Selected host missing from HostLinkEnd");
               resyncCloneTask.setSelectedHost(selectedHost);
            }

            // With tiering, and outside the local-GPU case, the clone datastore is re-chosen from
            // the view's clone datastores. Otherwise the clone lands on the replica's datastore
            // from the selected link.
            if (existingView.isTieringUsed() && !gpuOnLocalDatastore) {
               final List<InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd> cloneDses =
                  existingView.getCloneDatastores(filter.useVgpu);
               dsLe = vcConnection.getBestDSLinkForReplicaTiering(cloneDses, replicaVm, hLe,
                  singleCloneResyncSpec.cloneName, isLC);
            }

            // Set the clone datastore
            resyncCloneTask.setCloneDatastore(dsLe.getDatastore());
            // The callback passes no action input parameters; every result reaches the resync task
            // through its setters.
            return null;
         }
      }, null, null);
      return actionLink;
   }

   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      // The links always start with the internal-VM lookup, followed by exactly one of a create
      // link or a resync link.
      version.validateVersionSupport();
      final List<ActionLink> links = new ArrayList<>();
      links.add(createActionLinkForInternalVmsLookup());

      // Helper to determine if we have to create a new clone instead of resyncing.
      final String cloneUuid = singleCloneResyncSpec.cloneUUID;
      // The resync folder is looked up under the spec's resource pool on every call, even when
      // isLC is false and spec.folderMoid is used instead.
      final String resyncFolderMoId = Util.getResyncFolderMoId(vcConnection, resyncSpec.computeSpec.resourcePoolMoId);

      // The search folder for existing clones is the spec's folderMoid when isLC is false and the
      // resync folder under the resource pool when isLC is true.
      final String surrogateFolderMoId;
      if (!isLC) {
         surrogateFolderMoId = resyncSpec.folderMoid;
      } else {
         surrogateFolderMoId = resyncFolderMoId;
      }
      // The resync path is taken if either a recompose clone or a surrogate exists for this UUID;
      // if neither is found, the clone counts as missing and creation is attempted instead.
      boolean resyncWorkflow =
         null != ResyncSingleCloneTask.getRecomposeClone(vcConnection, cloneUuid, surrogateFolderMoId, isLC)
            || null != ResyncSingleCloneTask.getSurrogate(vcConnection, cloneUuid, surrogateFolderMoId, isLC);

      if (!resyncWorkflow) {
         // The fallback converts the whole resync spec into a provisioning spec and uses the first
         // creation spec whose UUID equals this clone's UUID.
         final CloneProvisioningSpec cloneProvisioningSpec = toProvisioningSpec(resyncSpec);
         SingleCloneCreationSpec singleCloneCreationSpec = null;
         for (SingleCloneCreationSpec cloneCreationSpec : cloneProvisioningSpec.singleCloneSpecs) {
            if (singleCloneResyncSpec.cloneUUID.equals(cloneCreationSpec.cloneUUID)) {
               singleCloneCreationSpec = cloneCreationSpec;
               break;
            }
         }
         if (singleCloneCreationSpec != null) {
            // Returning early leaves the links as [lookup, create], with no resync link.
            links.add(createActionLinkForCreateSingleCloneTask(this, cloneProvisioningSpec, singleCloneCreationSpec));
            return links;
         } else {
            // With no matching creation spec, build throws, so the constructor fails and the
            // wrapper task is never created.
            throw new CPException("Original clone with uuid: " + singleCloneResyncSpec.cloneUUID + " is missing or failed to create. Resync workflow wants to fall back to regular clone creation, but tenant didn't send us enough information for this operation.");
         }
      }

      // Resync path: the links end up as [lookup, resync].
      links.add(createActionLinkForResyncSingleCloneTask());
      return links;
   }
}
