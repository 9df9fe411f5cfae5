package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ExistingInternalVmView;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ExistingInternalVmView.HostLinkEnd;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.LinkFilter;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;

import java.util.List;
import java.util.Map;

/**
 * Base class for tasks that provision clones from a common parent.
 */
public abstract class ProvisioningWrapperTask extends Task implements ActionListGenerator {

   /**
    * the vcConnection
    */
   final protected IVcConnection vcConnection;

   /**
    * filter used to get the clone information from the internal vm view.
    */
   protected InternalVmLookupSpec lookupSpec;

   /**
    * existing view that is available at the begin time.
    */
   protected ExistingInternalVmView existingView;

   /**
    * Are we planning for a L2D operation, or smart replica creation operation?
    */
   protected final boolean isLC;

   /**
    * the Constructor of ProvisioningWrapperTask
    * 
    * @param request
    *           owner request for this task
    * @param vcConnection
    *           VCconnection
    * @param isLC
    *           flag indicating whether this provisioning uses L2D or not.
    * @throws CPException
    *            if the input arguments are null
    */
   public ProvisioningWrapperTask(Request request,
                                  IVcConnection vcConnection,
                                  boolean isLC)
      throws CPException {
      // The connection is checked before it is stored, so every link built below can rely on it.
      // lookupSpec is not set here and must be assigned before
      // createActionLinkForInternalVmsLookup is called.
      super(request);
      Assert.notNull(vcConnection, "vcConnection is null");
      this.vcConnection = vcConnection;
      this.isLC = isLC;
   }

   /**
    * Create an action link for internal vm lookup. Sets {@link #existingView} if lookup successful
    * 
    * @return an Action Link that contains an InternalVmLookupTask.
    * @throws CPException
    *            if the service is invalid.
    */
   protected ActionLink createActionLinkForInternalVmsLookup()
      throws CPException {

      // lookupSpec is read now, when the link is built, so a later change to the field does not
      // affect this lookup task.
      InternalVmLookupTask lookupTask = new InternalVmLookupTask(
         getRequest(),
         vcConnection,
         lookupSpec,
         false, /* for task use, include created internal vms only */
         InternalVmViewGenerator.PRIME_BEHAVIOR.NO_OP,
         null);
      ServiceEndPoint srvEndpoint = new ServiceEndPoint(
         ServiceEndPoint.ServiceEndPointType.Other,
         vcConnection.getServiceUrl());
      ExecuteMultipleTasksAction complexAction = new ExecuteMultipleTasksAction(
         this,
         new Task[] { lookupTask },
         srvEndpoint);

      // existingView is filled only after this action has run, so any link that reads it, such as
      // the clone link below, must be ordered after this one.
      ActionLink complexActionLink = new ActionLink(
         complexAction,
         null,
         new PostActionExecute() {
           @Override
           public void invoke(Action inheritAction)
              throws CPException
           {
              existingView = lookupTask.getExistingView();

              // A missing view fails this link here instead of failing later during clone
              // placement.
              Assert.notNull(existingView, "InternalVmLookupTask failed to retrieve the interal vm view");
           }
         },
         null);

      return complexActionLink;
   }

   /**
    * Creates an action link that runs a new {@link CreateSingleCloneTask}. Before execution, the link, replica VM,
    * parent VM, host and datastore for the clone are selected from {@link #existingView}.
    * 
    * @param task
    *           owner task of the created action
    * @param provSpec
    *           provisioning spec for the request
    * @param singleCloneCreationSpec
    *           specification for this clone.
    * @return action link for the single clone task
    * @throws CPException
    *            if the single clone task cannot be created.
    */
   protected ActionLink createActionLinkForCreateSingleCloneTask(Task task,
                                                                 CloneProvisioningSpec provSpec,
                                                                 SingleCloneCreationSpec singleCloneCreationSpec)
      throws CPException {

      final CreateSingleCloneTask createSingleCloneTask =
         new CreateSingleCloneTask(request, vcConnection, isLC, provSpec, singleCloneCreationSpec);

      ServiceEndPoint srvEndpoint = new ServiceEndPoint(
         ServiceEndPoint.ServiceEndPointType.Other,
         vcConnection.getServiceUrl());
      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(
         task,
         new CreateSingleCloneTask[] { createSingleCloneTask },
         srvEndpoint);

      // Placement runs in the pre-execute callback rather than at build time because existingView
      // does not exist until the lookup link has run.
      ActionLink actionLink =
         new ActionLink(action, new PreActionExecute() {
           @Override
           public ActionInParam invoke()
              throws CPException
           {
              // The filter comes from this clone's own advanced config, so clones in one request
              // can be placed with different vGPU settings.
              InternalVmViewGenerator.LinkFilter filter = getFilterForCloning(
                 createSingleCloneTask.getAdvConfig(), existingView.isTieringUsed());

              List<InternalVmLink> fullLinks = existingView.getCandidateFullLinks(isLC, filter);
              // A null or empty candidate list fails here, before getBestLink is reached.
              Assert.notNullOrEmpty(fullLinks, "No full links for internal VMs found");
              createSingleCloneTask.setFilter(filter);

              createSingleCloneTask.setFullLinks(fullLinks);

              InternalVmLink selectedLink = vcConnection.getBestLink(fullLinks, singleCloneCreationSpec.cloneName,
                    singleCloneCreationSpec.cloneUUID, filter, isLC);

              /*
               * Get the selected datastore.
               */
              DatastoreLinkEnd dsLe = selectedLink.getDatastoreLinkEnd();
              Assert.notNull(dsLe, "DatastoreLinkEnd is missing from InternalVmLink");

              // Replica VM on the selected datastore
              CPVirtualMachine replicaVm = dsLe.getReplicaVm();
              Assert.notNull(replicaVm, "Replica VM missing from DatastoreLinkEnd");
              createSingleCloneTask.setReplicaVm(replicaVm);

              HostLinkEnd hLe = selectedLink.getHostLinkEnd();

              /*
               * Parent VM on the selected host.
               */
              if (!isLC) {
                 // We do not set the parent VM in LC cases.
                 Assert.notNull(hLe, "HostLinkEnd is missing from InternalVmLink");
                 CPVirtualMachine parentVm = hLe.getParentVm();
                 Assert.notNull(parentVm, "Parent VM missing from HostLinkEnd");
                 createSingleCloneTask.setParentVm(parentVm);
              }

              /*
               * if vGPU is selected, the clone can go onto both the local and shared data stores
               */
              boolean gpuOnLocalDatastore = (filter.useVgpu == true)
                    && (dsLe.getDatastore().isMultipleHostAccess() == false);
              if (!isLC || gpuOnLocalDatastore) {
                 // For L2D operations the host is only set when a vGPU clone goes onto a local datastore.
                 CPHost selectedHost = hLe.getHost();
                 Assert.notNull(selectedHost, "Selected host missing from HostLinkEnd");
                 createSingleCloneTask.setSelectedHost(selectedHost);
              }

              /*
               * vGPU is on local datastore, no need for tiering algorithm : no tiering on local
               * datastore
               */
              if (existingView.isTieringUsed() && (gpuOnLocalDatastore == false)) {
                 List<DatastoreLinkEnd> cloneDses = existingView.getCloneDatastores(filter.useVgpu);
                 dsLe = vcConnection.getBestDSLinkForReplicaTiering(cloneDses, replicaVm,
                       hLe, singleCloneCreationSpec.cloneName, isLC);
              }

              // dsLe is either the selected link's end or the tiering pick from above.
              createSingleCloneTask.setCloneDatastore(dsLe.getDatastore());

              // Nothing is passed to the action; all placement results reach the task through its
              // setters.
              return null;
           }
         },
         null,
         null);

      return actionLink;

   }

   /**
    * get Link filter from provision spec
    * 
    * @param advConfig
    *           set of advanced configuration config parameters passed.
    * @param tieringUsed
    *           <code>true</code> if tiered, <code>false</code> otherwise.
    * @return link filter.
    */
   protected LinkFilter getFilterForCloning(Map<String, String> advConfig, boolean tieringUsed) {
      LinkFilter filter = new LinkFilter();
      filter.useTiered = tieringUsed;

      // With a null advConfig, only useTiered is set and the vGPU fields keep the LinkFilter
      // defaults.
      if (advConfig != null) {
         // Boolean.valueOf yields true only for "true" in any letter case; a missing key or any
         // other text gives false.
         filter.useVgpu = Boolean.valueOf(advConfig.get("cloneprep.vgpu.enabled"));
         filter.vGpuProfileId = advConfig.get("cloneprep.vgpu.profile.id");
         String maxPerformance = advConfig.get("cloneprep.vgpu.single.profile.max.performance");
         // An absent key stays null, so "not given" can be told apart from false.
         filter.maxPerformance = ((maxPerformance == null) ? null : Boolean.valueOf(maxPerformance));
         String ramThreshold = advConfig.get("cloneprep.vgpu.ram.threshold");
         // Integer.valueOf throws NumberFormatException for text that is not a whole number:
         // "2048" gives 2048, while "2 GB" throws.
         filter.ramThreshold = ((ramThreshold == null) ? null : Integer.valueOf(ramThreshold));

      }

      return filter;
   }

   /**
    * A utility routine to convert a resyncSpec to provisioningSpec. Some of the members are not copied over.
    * 
    * @param resyncSpec
    *           the resyncSpec
    * @return the corresponding provisioningSpec
    */
   static protected CloneProvisioningSpec toProvisioningSpec(CloneResyncSpec resyncSpec) {
      Assert.notNull(resyncSpec,
                     "Cannot convert to CloneProvisioningSpec as the input CloneResyncSpec is null");
      CloneProvisioningSpec provisioningSpec = new CloneProvisioningSpec();
      // These are plain reference assignments, so arrays and maps are shared with the resync spec
      // rather than copied.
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
      // Any persistence setting carried by the resync spec is overridden here.
      provisioningSpec.persistentClone = true; // We never do non persistent resync
      provisioningSpec.smartSpec = resyncSpec.smartSpec;
      provisioningSpec.guestCustSpec = resyncSpec.guestCustSpec;

      // copy over the individual specs
      if (resyncSpec.singleCloneSpecs != null) {
         // Indexes are kept, so clone i in the result matches clone i in the resync spec. Only the
         // five fields below are copied for each clone.
         provisioningSpec.singleCloneSpecs = new SingleCloneCreationSpec[resyncSpec.singleCloneSpecs.length];
         for (int i = 0; i < resyncSpec.singleCloneSpecs.length; i++) {
            SingleCloneCreationSpec singleCloneCreationSpec = new SingleCloneCreationSpec();
            singleCloneCreationSpec.cloneUUID = resyncSpec.singleCloneSpecs[i].cloneUUID;
            singleCloneCreationSpec.cloneName = resyncSpec.singleCloneSpecs[i].cloneName;
            singleCloneCreationSpec.guestComputerName = resyncSpec.singleCloneSpecs[i].guestComputerName;
            singleCloneCreationSpec.machinePassword = resyncSpec.singleCloneSpecs[i].machinePassword;
            singleCloneCreationSpec.advConfig = resyncSpec.singleCloneSpecs[i].advConfig;
            provisioningSpec.singleCloneSpecs[i] = singleCloneCreationSpec;
         }
      }

      return provisioningSpec;
   }
}
