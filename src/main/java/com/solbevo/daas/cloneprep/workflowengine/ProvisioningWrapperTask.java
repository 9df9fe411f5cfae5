/*
 * Abstract base for provisioning tasks that builds the action links for finding existing internal
 * VMs and for creating one clone from them. createActionLinkForInternalVmsLookup runs an
 * InternalVmLookupTask, and its post-execute callback stores the result in existingView.
 * createActionLinkForCreateSingleCloneTask has a pre-execute callback that reads existingView, so
 * the lookup link must have executed before any clone link starts. That callback picks a link,
 * replica, optional parent VM, host and clone datastore, and sets them on the
 * CreateSingleCloneTask. toProvisioningSpec turns a resync spec into a provisioning spec so resync
 * can reuse the provisioning path.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.cache.CPHost;
import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.callbacks.PostActionExecute;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.solbevo.daas.cloneprep.internalvm.InternalVmViewGenerator.ExistingInternalVmView;
import com.solbevo.daas.cloneprep.internalvm.InternalVmViewGenerator.LinkFilter;
import com.solbevo.daas.cloneprep.internalvm.InternalVmViewGenerator.PRIME_BEHAVIOR;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.CloneResyncSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.workflowengine.ServiceEndPoint.ServiceEndPointType;

import java.util.List;
import java.util.Map;

public abstract class ProvisioningWrapperTask extends Task implements ActionListGenerator {

   /**
    * Connection used for every lookup, link choice and datastore choice; it is checked for null
    * once in the constructor.
    */
   protected final IVcConnection vcConnection;
   /**
    * Handed to the lookup task when createActionLinkForInternalVmsLookup is called, so it must
    * hold its final value by then.
    */
   protected InternalVmLookupSpec lookupSpec;
   /**
    * Null until the lookup link's post-execute callback runs; the clone links' pre-execute
    * callbacks read it.
    */
   protected ExistingInternalVmView existingView;
   /**
    * Linked-clone mode: it decides whether a parent VM is required, whether a host is set, and
    * which candidate links qualify.
    */
   protected final boolean isLC;

   public ProvisioningWrapperTask(
         Request request,
         IVcConnection vcConnection,
         boolean isLC) throws CPException {
      super(request);

      Assert.notNull( vcConnection, "vcConnection is null" );
      this.vcConnection = vcConnection;
      this.isLC = isLC;
   }

   /**
    * Wraps a single lookup task in an ExecuteMultipleTasksAction that targets the connection's
    * service URL. The lookup is created with the false flag, PRIME_BEHAVIOR.NO_OP and no last
    * argument.
    */
   protected ActionLink createActionLinkForInternalVmsLookup() throws CPException {
      // existing internal vms lookup
      final InternalVmLookupTask lookupTask = new InternalVmLookupTask(
            getRequest(),
            vcConnection,
            lookupSpec,
            false,
            PRIME_BEHAVIOR.NO_OP,
            null);

      ServiceEndPoint srvEndpoint = new ServiceEndPoint(
            ServiceEndPointType.Other,
            this.vcConnection.getServiceUrl()
      );

      ExecuteMultipleTasksAction complexAction = new ExecuteMultipleTasksAction(
            this,
            new Task[] {lookupTask},
            srvEndpoint);

      ActionLink complexActionLink = new ActionLink(
            complexAction,
            null,
            new PostActionExecute() {

               @Override
               public void invoke(Action inheritAction) throws CPException {
                  // Publishes the lookup result to the shared field; a null view fails the action
                  // here instead of in a later clone step.
                  existingView = lookupTask.getExistingView();
                  Assert.notNull(
                        existingView,
                       "InternalVmLookupTask failed to retrieve the interal vm view");
               }
         },
         null
      );

      return complexActionLink;
   }

   /**
    * The given task owns the action, but the clone is created by a new CreateSingleCloneTask. All
    * of its targets are chosen at execution time, because existingView does not exist yet when
    * this link is built.
    */
   protected ActionLink createActionLinkForCreateSingleCloneTask(
         Task task,
         final CloneProvisioningSpec provSpec,
         final SingleCloneCreationSpec singleCloneCreationSpec) throws CPException {
      final CreateSingleCloneTask createSingleCloneTask = new CreateSingleCloneTask(
            request,
            vcConnection,
            isLC,
            provSpec,
            singleCloneCreationSpec);

      ServiceEndPoint srvEndpoint = new ServiceEndPoint(
            ServiceEndPointType.Other,
            this.vcConnection.getServiceUrl()
      );

      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(
            task,
            new CreateSingleCloneTask[] {createSingleCloneTask},
            srvEndpoint);

      ActionLink actionLink = new ActionLink(
            action,
            new PreActionExecute() {

               @Override
               public ActionInParam invoke() throws CPException {
                  // get filter
                  LinkFilter filter = getFilterForCloning(
                        createSingleCloneTask.getAdvConfig(),
                        existingView.isTieringUsed());

                  // Candidate full links are filtered by linked-clone mode and by the vGPU and
                  // tiering settings in the filter; an empty or null result fails the action.
                  List<ExistingInternalVmView.InternalVmLink> fullLinks;
                  fullLinks = existingView.getCandidateFullLinks(
                        isLC,
                        filter);
                  Assert.notNullOrEmpty(
                        fullLinks,
                        "No full links for internal VMs found");

                  // The task gets both the filter and the complete candidate list, not only the
                  // link chosen below.
                  createSingleCloneTask.setFilter(filter);
                  createSingleCloneTask.setFullLinks(fullLinks);
                  // get the best full link to be used for cloning
                  ExistingInternalVmView.InternalVmLink selectedLink = vcConnection.getBestLink(
                        fullLinks,
                        singleCloneCreationSpec.cloneName,
                        singleCloneCreationSpec.cloneUUID,
                        filter,
                        isLC);

                  ExistingInternalVmView.DatastoreLinkEnd dsLe;
                  ExistingInternalVmView.HostLinkEnd hLe;
                  // get the datastore link end
                  dsLe = selectedLink.getDatastoreLinkEnd();
                  // The selected link must carry a datastore end, because both the replica and the
                  // default clone datastore come from it.
                  Assert.notNull(
                        dsLe,
                     "DatastoreLinkEnd is missing from InternalVmLink");
                  // get replicaVm
                  CPVirtualMachine replicaVm = dsLe.getReplicaVm();
                  Assert.notNull(
                        replicaVm,
                        "Replica VM missing from DatastoreLinkEnd");
                  createSingleCloneTask.setReplicaVm(replicaVm);

                  // get the host link end
                  hLe = selectedLink.getHostLinkEnd();
                  // get parentVm
                  if (!isLC) {
                     // Only full clones need a host end with a parent VM; linked clones skip this
                     // check.
                     Assert.notNull(
                           hLe,
                           "HostLinkEnd is missing from InternalVmLink");

                     CPVirtualMachine parentVm = hLe.getParentVm();
                     Assert.notNull(
                           parentVm,
                           "Parent VM missing from HostLinkEnd");
                     createSingleCloneTask.setParentVm(parentVm);
                  }

                  // Example: vGPU enabled and a datastore that is not multi-host-accessible gives
                  // true, so even a linked clone is pinned to the link's host below and the
                  // tiering swap is skipped.
                  boolean gpuOnLocalDatastore =
                        filter.useVgpu &&
                        !dsLe.getDatastore().isMultipleHostAccess();
                  // set the clone host unless it is a linked clone without vGPU on local storage
                  if (!isLC || gpuOnLocalDatastore) {
                     // The host end is required on this path, since a null hLe would fail before
                     // the assertion.
                     CPHost selectedHost = hLe.getHost();
                     Assert.notNull(
                           selectedHost,
                           "Selected host missing from HostLinkEnd");
                     createSingleCloneTask.setSelectedHost(selectedHost);
                  }

                  // if tiering is used then adjust dsLe
                  if (existingView.isTieringUsed() && !gpuOnLocalDatastore) {
                     // With tiering, the clone datastore is chosen from the view's clone
                     // datastores for this replica and host, instead of the datastore that holds
                     // the replica.
                     List<ExistingInternalVmView.DatastoreLinkEnd> cloneDses =
                           existingView.getCloneDatastores(filter.useVgpu);

                     dsLe = vcConnection.getBestDSLinkForReplicaTiering(
                           cloneDses,
                           replicaVm,
                           hLe,
                           singleCloneCreationSpec.cloneName,
                           isLC);
                  }
                  // dsLe is either the selected link's datastore end or the tiering choice, never
                  // both.
                  createSingleCloneTask.setCloneDatastore(dsLe.getDatastore());

                  // The action gets no input parameter; the clone task receives everything through
                  // the setters above.
                  return null;
               }
            },
            null,
            null
      );

      return actionLink;
   }

   /**
    * Example: null advConfig gives a filter with only useTiered set. With
    * "cloneprep.vgpu.enabled"="TRUE", useVgpu is true, because Boolean.valueOf ignores case.
    * Absent or other text gives false.
    */
   protected LinkFilter getFilterForCloning(
         Map<String, String> advConfig,
         boolean tieringUsed) {
      LinkFilter filter = new LinkFilter();
      filter.useTiered = tieringUsed;

      // filter for vGPU
      if (advConfig != null) {
         String maxPerformance;
         String ramThreshold;

         filter.useVgpu = Boolean.valueOf(
               advConfig.get("cloneprep.vgpu.enabled"));
         filter.vGpuProfileId = advConfig.get(
               "cloneprep.vgpu.profile.id");
         maxPerformance = advConfig.get(
               "cloneprep.vgpu.single.profile.max.performance");
         // Absent keys stay null rather than false, so "not configured" can be told apart from an
         // explicit value.
         filter.maxPerformance =
               maxPerformance == null ? null : Boolean.valueOf(maxPerformance);
         ramThreshold = advConfig.get("cloneprep.vgpu.ram.threshold");
         // Example: "2048" becomes 2048. A non-numeric value makes Integer.valueOf throw
         // NumberFormatException.
         filter.ramThreshold =
               ramThreshold == null ? null : Integer.valueOf(ramThreshold);
      }

      return filter;
   }

   /**
    * Copies fields one to one, renaming diskSpecs to cloneDiskSpecs and newMasterVmSpec to
    * masterVmSpec. Object-valued fields are assigned, not cloned, so the result shares them with
    * resyncSpec.
    */
   static protected CloneProvisioningSpec toProvisioningSpec(
         CloneResyncSpec resyncSpec) {
      Assert.notNull(
            resyncSpec,
            "Cannot convert to CloneProvisioningSpec as the input CloneResyncSpec is null");

      CloneProvisioningSpec provisioningSpec = new CloneProvisioningSpec();
      provisioningSpec.advancedConfig = resyncSpec.advancedConfig;
      provisioningSpec.cloneDiskSpecs = resyncSpec.diskSpecs;
      provisioningSpec.cloneProfileId = resyncSpec.cloneProfileId;
      provisioningSpec.computeSpec = resyncSpec.computeSpec;
      provisioningSpec.masterVmSpec = resyncSpec.newMasterVmSpec;
      provisioningSpec.replicaProfileId = resyncSpec.replicaProfileId;
      provisioningSpec.storageSpec = resyncSpec.storageSpec;
      provisioningSpec.vcConnSpec = resyncSpec.vcConnSpec;
      provisioningSpec.adConnSpec = resyncSpec.adConnSpec;
      provisioningSpec.computeOrideSpec = resyncSpec.computeOrideSpec;
      provisioningSpec.parentDjoinInfo = resyncSpec.parentDjoinInfo;
      provisioningSpec.itMachineName = resyncSpec.itMachineName;
      provisioningSpec.folderMoid = resyncSpec.folderMoid;
      provisioningSpec.folderName = resyncSpec.folderName;
      provisioningSpec.activate = resyncSpec.activate;
      provisioningSpec.networkSpecs = resyncSpec.networkSpecs;
      provisioningSpec.smartSpec = resyncSpec.smartSpec;
      provisioningSpec.reuseAdAccount = resyncSpec.reuseAdAccount;
      provisioningSpec.markAsPrimed = resyncSpec.markAsPrimed;
      // Resync always produces a persistent clone, whatever the source spec holds.
      provisioningSpec.persistentClone = true;
      provisioningSpec.smartSpec = resyncSpec.smartSpec;
      provisioningSpec.guestCustSpec = resyncSpec.guestCustSpec;

      // re-construct the single clone creation spec array
      if (resyncSpec.singleCloneSpecs != null) {
         provisioningSpec.singleCloneSpecs =
               new SingleCloneCreationSpec[resyncSpec.singleCloneSpecs.length];

         for (int i = 0; i < resyncSpec.singleCloneSpecs.length; i++) {
            // Each per-clone spec is rebuilt with only UUID, name, guest computer name, machine
            // password and advConfig; other fields keep their defaults.
            SingleCloneCreationSpec singleCloneCreationSpec =
                  new SingleCloneCreationSpec();
            singleCloneCreationSpec.cloneUUID =
                  resyncSpec.singleCloneSpecs[i].cloneUUID;
            singleCloneCreationSpec.cloneName =
                  resyncSpec.singleCloneSpecs[i].cloneName;
            singleCloneCreationSpec.guestComputerName =
                  resyncSpec.singleCloneSpecs[i].guestComputerName;
            singleCloneCreationSpec.machinePassword =
                  resyncSpec.singleCloneSpecs[i].machinePassword;
            singleCloneCreationSpec.advConfig =
                  resyncSpec.singleCloneSpecs[i].advConfig;

            provisioningSpec.singleCloneSpecs[i] = singleCloneCreationSpec;
         }
      }

      return provisioningSpec;
   }
}
