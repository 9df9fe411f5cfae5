/*
 * Adapts the clone-prep provider interface to a generic provider client. The constructor finds or
 * creates a client for one connection and keeps its VM, discovery and provider operation groups.
 * Each call turns clone-prep specs into provider requests through GenericProviderParamBuilder.
 * Most mutating calls are asynchronous: they submit the request, give the caller's callback to a
 * shared CallbackHelper with the returned operation handle, attach a completion handler that
 * forwards the outcome and operation id to that helper, and return the id at once. listVMs pages
 * through discovery results and getVMInfo blocks on its outcome; both convert provider VM records
 * through ResponseBuilder.
 */
package com.vmware.daas.cloneprep.providersubsystem.generic;

import com.vmware.daas.cloneprep.action.cpe.CpeAction;
import com.vmware.daas.cloneprep.common.CPAssertException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;
import com.vmware.daas.cloneprep.model.cpe.TemplateVmSpec;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderCapabilities;
import com.vmware.daas.cloneprep.providersubsystem.IProviderSubsystem;
import com.vmware.daas.cloneprep.service.CloneDeleteSpec;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.service.TemplateSpec;
import com.vmware.vdi.provider.api.ProviderClient;
import com.vmware.vdi.provider.api.config.ProviderSettings;
import com.vmware.vdi.provider.api.model.request.CloneVmRequest;
import com.vmware.vdi.provider.api.model.request.CreateContainerRequest;
import com.vmware.vdi.provider.api.model.request.CreateTemplateRequest;
import com.vmware.vdi.provider.api.model.request.CreateVmSnapshotRequest;
import com.vmware.vdi.provider.api.model.request.DeleteContainerRequest;
import com.vmware.vdi.provider.api.model.request.DeleteTemplateRequest;
import com.vmware.vdi.provider.api.model.request.DeleteVmRequest;
import com.vmware.vdi.provider.api.model.request.DeleteVmSnapshotRequest;
import com.vmware.vdi.provider.api.model.request.GetVmRequest;
import com.vmware.vdi.provider.api.model.request.RevertVmSnapshotRequest;
import com.vmware.vdi.provider.api.model.request.UpdateVmRequest;
import com.vmware.vdi.provider.api.model.request.VmPowerRequest;
import com.vmware.vdi.provider.api.model.response.BulkOutcome;
import com.vmware.vdi.provider.api.model.response.CreateResourcesResponse;
import com.vmware.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.vmware.vdi.provider.api.model.response.GetVmResponse;
import com.vmware.vdi.provider.api.model.response.ItemOutcome;
import com.vmware.vdi.provider.api.model.response.OperationHandle;
import com.vmware.vdi.provider.api.model.response.OperationOutcome;
import com.vmware.vdi.provider.api.model.response.OperationStatus;
import com.vmware.vdi.provider.api.model.response.ProviderOpsResponse;
import com.vmware.vdi.provider.api.model.response.VmOpsResponse;
import com.vmware.vdi.provider.api.operations.DiscoveryOperations;
import com.vmware.vdi.provider.api.operations.ProviderOperations;
import com.vmware.vdi.provider.api.operations.VmOperations;
import com.vmware.vdi.provider.api.query.Operator;
import com.vmware.vdi.provider.api.query.Page;
import com.vmware.vdi.provider.api.query.ResourceQuery;
import com.vmware.vdi.provider.api.registry.ProviderRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 *  Implements {@link IProviderSubsystem} By Delegating the operations into generic provider
 */
public class GenericProviderSubsystem implements IProviderSubsystem {

   private static final CPLogger log = new CPLogger(GenericProviderSubsystem.class);

   /**
    * Endpoint URL taken from the connection id. It is returned by getServiceUrl and otherwise
    * appears only in log and error messages.
    */
   private final String providerUrlEndpoint;
   /**
    * Client obtained once in the constructor. Every operation group below is fetched from it, and
    * shutdown closes it.
    */
   private final ProviderClient client;
   /**
    * Wraps the capability object the client reports at construction; getHypervisorCapabilities
    * returns this same wrapper on every call.
    */
   private final IProviderCapabilities capability;
   private final DiscoveryOperations discoveryOps;
   private final ProviderOperations providerOps;
   private final VmOperations vmOps;
   /**
    * Shared by every asynchronous method. It receives each caller's callback together with an
    * operation handle, and later receives that operation's outcome together with the operation id.
    */
   private final CallbackHelper callbackHelper;

   /**
    * Reuses a client the registry already holds for the connection's uuid. Only on a miss does it
    * build settings from the spec and ask the registry to get or create one. A null registry, or a
    * null client after both lookups, raises CPAssertException, so the constructor never continues
    * without a client.
    */
   private ProviderClient initializeClient(ProviderConfig.ProviderConnectionSpec connectionSpec) {
      ProviderRegistry registry = ProviderRegistry.getInstance();
      if (registry == null) {
         throw new CPAssertException("Provider registry is null");
      }

      ProviderClient providerClient = registry.getClient(connectionSpec.providerConnId.uuid);

      if (providerClient == null) {
         ProviderSettings providerSettings = GenericProviderParamBuilder.buildProviderSettings(connectionSpec);
         providerClient = registry.getOrCreateClient(providerSettings);
      }

      if (providerClient == null) {
         throw new CPAssertException("Failed to create provider client for: " + connectionSpec.providerConnId);
      }
      return providerClient;
   }

   /**
    * Creates a GenericProviderSubsystem from the provider connection spec.
    *
    * @param connectionSpec providerConnSpec.
    */
   public GenericProviderSubsystem(ProviderConfig.ProviderConnectionSpec connectionSpec) {
      // The endpoint is set first so that the failure messages below can name it.
      this.providerUrlEndpoint = connectionSpec.providerConnId.urlEndPoint;
      this.client = initializeClient(connectionSpec);
      // initializeClient has already thrown if no client could be found, so client is non-null
      // here.
      this.capability = new GenericProviderCapabilities(client.getCapability());

      // Each operation group is checked for null as it is fetched. A client that lacks a group
      // therefore fails construction with a message naming that group, instead of failing later
      // inside one of the operation methods.
      if (client.operations() == null) {
         throw new CPAssertException("Failed to retrieve operations from provider client: " + providerUrlEndpoint);
      }

      this.vmOps = client.operations().vmOperations();
      if (this.vmOps == null) {
         throw new CPAssertException("Failed to retrieve VM operations from provider client: " + providerUrlEndpoint);
      }

      this.discoveryOps = client.operations().discovery();
      if (this.discoveryOps == null) {
         throw new CPAssertException("Failed to retrieve discovery from provider client: " + providerUrlEndpoint);
      }

      this.providerOps = client.operations().providerOperations();
      if (this.providerOps == null) {
         throw new CPAssertException("Failed to retrieve provider operations from provider client: " + providerUrlEndpoint);
      }

      callbackHelper = new CallbackHelper();
   }

   @Override
   public String getServiceUrl() {
      return providerUrlEndpoint;
   }

   @Override
   public Object getDiscoveryOperations() {
      return this.discoveryOps;
   }

   @Override
   public Object getVmOperations() {
      return this.vmOps;
   }

   @Override
   public void shutdown() {
      log.debug("GenericProviderSubsystem is shutting down for {}", providerUrlEndpoint);
      // Every cached operation group came from this client, so calls made after shutdown go
      // through a closed client.
      client.close();
   }

   @Override
   public IProviderCapabilities getHypervisorCapabilities() {
      return capability;
   }

   @Override
   public List<VmInfo> listVMs(TemplateSpec templateSpec) {

      List<VmInfo> vms = new ArrayList<>();
      ResourceQuery.Builder queryBuilder = new ResourceQuery.Builder();

      // A missing container type is treated as NONE, which falls to the default branch, so the
      // query is sent with no filter conditions.
      TemplateSpec.VmContainerType containerType = templateSpec.vmContainerType;
      if (containerType == null) {
         containerType = TemplateSpec.VmContainerType.NONE;
      }

      // TAG and FOLDER filter on the container name alone. KEY_VALUE_ITEM adds two conditions: the
      // key must equal the template id and the value must equal the container name. For example,
      // id "t1" with container name "pool" gives key EQ t1 and value EQ pool.
      switch (containerType) {
         case TAG:
         case FOLDER:
            queryBuilder.addCondition("containerName", Operator.EQ, templateSpec.vmContainerName);
            break;

         case KEY_VALUE_ITEM:
            queryBuilder.addCondition("key", Operator.EQ, templateSpec.id);
            queryBuilder.addCondition("value", Operator.EQ, templateSpec.vmContainerName);
            break;
         default:
            break;
      }

      // The Generic Provider returns Page<> objects, so we need to iterate through them
      Page<com.vmware.vdi.provider.api.model.response.VmInfo> vmPages;
      // The same builder is reused for every page, so the conditions stay in place and only the
      // page number changes. If the first call returns page 0 with hasNext true, the next query
      // asks for page 1. The loop ends after the first page whose hasNext is false.
      do {
         vmPages = discoveryOps.listVMs(queryBuilder.build());
         // A null page ends the listing early. Whatever VMs were collected from earlier pages are
         // returned, possibly an empty list.
         if (vmPages == null) {
            return vms;
         }

         // Each provider VM record is converted on arrival. The result holds only name, moid and
         // power state, so other provider fields are not carried over.
         for (com.vmware.vdi.provider.api.model.response.VmInfo vm : vmPages.getItems()) {
            vms.add(ResponseBuilder.buildVmInfo(vm));
         }

         // The next page number comes from the page just returned, not from a local counter.
         queryBuilder.page(vmPages.getPageNumber() + 1);
      } while (vmPages.hasNext());

      return vms;
   }

   @Override
   public String createVmContainer(TemplateSpec templateSpec, CpeAction.ProviderCompletionCallback callback) {

      CreateContainerRequest ccr = GenericProviderParamBuilder.buildCreateContainerRequest(templateSpec);
      // Containers are created through the provider operations group, not through the VM
      // operations.
      OperationHandle<CreateResourcesResponse> oh = providerOps.createContainers(ccr);
      log.debug("createVmContainer scheduled. OperationHandle Info: {}", oh.toString());
      // The callback is registered before the completion handler is attached. That handler may run
      // as soon as it is attached if the operation has already finished, and this order puts the
      // callback in place before the helper can receive this operation's outcome.
      callbackHelper.setProviderCallback(oh, callback);

      // registering a single callback for tracking ours
      oh.getOutcome()
         .whenComplete((response, ex) -> callbackHelper.handleResponse(oh.getOperationId(), (BulkOutcome) response, ex));

      // The returned id is the same id the completion handler passes to the helper with the
      // outcome.
      return oh.getOperationId();
   }

   @Override
   public String cloneVM(CloneProvisioningSpec provSpec,
                         SingleCloneCreationSpec singleCloneCreationSpec,
                         boolean isCloneFromTemplate, CpeAction.ProviderCompletionCallback callback) {
      // isCloneFromTemplate only affects how the request is built. After that, the method follows
      // the same sequence as createVmContainer: submit, register the callback, attach the handler,
      // return the id.
      CloneVmRequest request =
         GenericProviderParamBuilder.buildCloneVmRequest(provSpec, singleCloneCreationSpec, isCloneFromTemplate);
      OperationHandle<CreateVmResourceResponse> oh = vmOps.clone(request);
      log.debug("cloneVM scheduled. OperationHandle Info: {}", oh.toString());
      callbackHelper.setProviderCallback(oh, callback);
      oh.getOutcome()
         .whenComplete((response, ex) -> callbackHelper.handleResponse(oh.getOperationId(), (BulkOutcome) response, ex));

      return oh.getOperationId();
   }

   @Override
   public String deleteVM(CloneDeleteSpec deleteSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {

      // The spec and cloneIndex are passed only to the request builder. One delete operation is
      // submitted, and one operation id is returned for it.
      DeleteVmRequest request = GenericProviderParamBuilder.buildDeleteVmRequest(deleteSpec, cloneIndex);
      OperationHandle<VmOpsResponse> oh = vmOps.delete(request);
      log.debug("deleteVM scheduled. OperationHandle Info: {}", oh.toString());
      callbackHelper.setProviderCallback(oh, callback);
      oh.getOutcome()
         .whenComplete((response, ex) -> callbackHelper.handleResponse(oh.getOperationId(), (BulkOutcome) response, ex));

      return oh.getOperationId();
   }

   @Override
   public String moveVM(VmInfoSpec infoSpec, int cloneIndex, TemplateSpec templateSpec, CpeAction.ProviderCompletionCallback callback) {
      // This VM internal operation is not supported in the generic provider
      log.info("GenericProviderSubsystem: moveVM called");
      // Always throws after logging. The caller gets no operation id, and no callback is
      // registered for a move.
      throw new UnsupportedOperationException("moveVM is not supported in GenericProviderSubsystem");
   }

   @Override
   public String deleteVmContainer(TemplateSpec templateSpec, CpeAction.ProviderCompletionCallback callback) {
      DeleteContainerRequest dpcr = GenericProviderParamBuilder.buildDeleteContainerRequest(templateSpec);
      OperationHandle<ProviderOpsResponse> oh = providerOps.deleteContainers(dpcr);
      log.debug("deleteVmContainer scheduled. OperationHandle Info: {}", oh.toString());
      callbackHelper.setProviderCallback(oh, callback);
      oh.getOutcome()
         .whenComplete((response, ex) -> callbackHelper.handleResponse(oh.getOperationId(), (BulkOutcome) response, ex));

      return oh.getOperationId();
   }

   @Override
   public String powerOnVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {

      // The five power methods (on, off, shutdown, restart, reset) build the same VmPowerRequest
      // from the spec and index. They differ only in which VM operation they call and in their log
      // text.
      VmPowerRequest request = GenericProviderParamBuilder.buildVmPowerRequest(powerSpec, cloneIndex);
      OperationHandle<VmOpsResponse> oh = vmOps.powerOn(request);
      log.debug("powerOnVM scheduled. OperationHandle Info: {}", oh.toString());
      callbackHelper.setProviderCallback(oh, callback);
      oh.getOutcome()
         .whenComplete((response, ex) -> callbackHelper.handleResponse(oh.getOperationId(), (BulkOutcome) response, ex));

      return oh.getOperationId();
   }

   @Override
   public String powerOffVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
      VmPowerRequest request = GenericProviderParamBuilder.buildVmPowerRequest(powerSpec, cloneIndex);
      OperationHandle<VmOpsResponse> oh = vmOps.powerOff(request);
      log.debug("powerOffVM scheduled. OperationHandle Info: {}", oh.toString());
      callbackHelper.setProviderCallback(oh, callback);
      oh.getOutcome()
         .whenComplete((response, ex) -> callbackHelper.handleResponse(oh.getOperationId(), (BulkOutcome) response, ex));

      return oh.getOperationId();
   }

   @Override
   public String shutdownVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
      VmPowerRequest request = GenericProviderParamBuilder.buildVmPowerRequest(powerSpec, cloneIndex);
      OperationHandle<VmOpsResponse> oh = vmOps.shutDown(request);
      log.debug("shutdownVM scheduled. OperationHandle Info: {}", oh.toString());
      callbackHelper.setProviderCallback(oh, callback);
      oh.getOutcome()
         .whenComplete((response, ex) -> callbackHelper.handleResponse(oh.getOperationId(), (BulkOutcome) response, ex));

      return oh.getOperationId();
   }

   @Override
   public String restartVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
      VmPowerRequest request = GenericProviderParamBuilder.buildVmPowerRequest(powerSpec, cloneIndex);
      OperationHandle<VmOpsResponse> oh = vmOps.restart(request);
      log.debug("restartVM scheduled. OperationHandle Info: {}", oh.toString());
      callbackHelper.setProviderCallback(oh, callback);
      oh.getOutcome()
         .whenComplete((response, ex) -> callbackHelper.handleResponse(oh.getOperationId(), (BulkOutcome) response, ex));

      return oh.getOperationId();
   }

   @Override
   public String resetVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
      VmPowerRequest request = GenericProviderParamBuilder.buildVmPowerRequest(powerSpec, cloneIndex);
      OperationHandle<VmOpsResponse> oh = vmOps.reset(request);
      log.debug("resetVM scheduled. OperationHandle Info: {}", oh.toString());
      callbackHelper.setProviderCallback(oh, callback);
      oh.getOutcome()
         .whenComplete((response, ex) -> callbackHelper.handleResponse(oh.getOperationId(), (BulkOutcome) response, ex));

      return oh.getOperationId();
   }

   @Override
   public VmInfo getVMInfo(VmInfoSpec infoSpec, int cloneIndex) {
      // getVMInfo is the only synchronous VM call here and takes no callback.
      GetVmRequest request = GenericProviderParamBuilder.buildGetVmRequest(infoSpec, cloneIndex);
      OperationHandle<GetVmResponse> oh = vmOps.get(request);
      log.debug("getVMInfo scheduled. OperationHandle Info: {}", oh.toString());
      // waitForCompletion blocks the calling thread until the outcome arrives, and throws
      // CPAssertException if no outcome could be obtained. The outcome is then cast to
      // GetVmResponse.
      GetVmResponse outcome = (GetVmResponse) waitForCompletion(oh);

      // Starts from an empty VmInfo. Callers get this empty object back when the operation did not
      // succeed or returned no items. A failure is only logged, not thrown.
      VmInfo cpVmInfo = new VmInfo();
      if (outcome.getStatus() != OperationStatus.SUCCEEDED) {
         log.error("getVMInfo failed. OperationOutcome: {}", outcome);
      } else {
         log.debug("getVMInfo succeeded. OperationOutcome: {}", outcome);
         // Each item overwrites cpVmInfo, so when there are several items the last one's VM is
         // returned. For example, items for VM A then VM B yield B.
         for (ItemOutcome<com.vmware.vdi.provider.api.model.response.VmInfo> item : outcome.getItems()) {
            com.vmware.vdi.provider.api.model.response.VmInfo info =
               (com.vmware.vdi.provider.api.model.response.VmInfo) item.getResult();
            cpVmInfo = ResponseBuilder.buildVmInfo(info);
         }
      }

      return cpVmInfo;
   }

   @Override
   public String revertSnapshot(VmInfoSpec vmInfoSpec, int cloneIndex, String snapshotId, CpeAction.ProviderCompletionCallback callback) {
      // Revert VM to a snapshot
      RevertVmSnapshotRequest request = GenericProviderParamBuilder.buildRevertVmSnapshotRequest(vmInfoSpec, cloneIndex, snapshotId);
      // Follows the same asynchronous sequence. The snapshot id is placed in the request together
      // with the VM spec and index.
      OperationHandle<VmOpsResponse> oh = vmOps.revertSnapshot(request);
      log.debug("revertSnapshot scheduled. OperationHandle Info: {}", oh.toString());
      callbackHelper.setProviderCallback(oh, callback);
      oh.getOutcome()
         .whenComplete((response, ex) -> callbackHelper.handleResponse(oh.getOperationId(), (BulkOutcome) response, ex));

      return oh.getOperationId();
   }

   @Override
   public String createSnapshot(VmInfoSpec vmInfoSpec, int vmIndex, String snapshotName, CpeAction.ProviderCompletionCallback callback) {
      // Create a snapshot of the VM
      CreateVmSnapshotRequest request =
         GenericProviderParamBuilder.buildCreateVmSnapshotRequest(vmInfoSpec, vmIndex, snapshotName);
      // The snapshot name goes into the create request, and one operation id covers the creation.
      OperationHandle<CreateVmResourceResponse> oh = vmOps.createSnapshot(request);
      log.debug("createSnapshot scheduled. OperationHandle Info: {}", oh.toString());
      callbackHelper.setProviderCallback(oh, callback);
      oh.getOutcome()
         .whenComplete((response, ex) -> callbackHelper.handleResponse(oh.getOperationId(), (BulkOutcome) response, ex));

      return oh.getOperationId();
   }

   @Override
   public String deleteAllSnapshots(VmInfoSpec vmInfoSpec, int vmIndex, CpeAction.ProviderCompletionCallback callback) {
      DeleteVmSnapshotRequest request = GenericProviderParamBuilder.buildDeleteAllSnapshotsRequest(vmInfoSpec, vmIndex);
      // Removing all snapshots is a single deleteSnapshot call, using a request from
      // buildDeleteAllSnapshotsRequest, so one operation id covers the whole deletion.
      OperationHandle<VmOpsResponse> oh = vmOps.deleteSnapshot(request);

      log.debug("deleteAllSnapshots scheduled. OperationHandle Info: {}", oh.toString());
      callbackHelper.setProviderCallback(oh, callback);
      oh.getOutcome()
         .whenComplete((response, ex) -> callbackHelper.handleResponse(oh.getOperationId(), (BulkOutcome) response, ex));

      return oh.getOperationId();
   }

   @Override
   public String updateVtpm(TemplateSpec templateSpec, String cloneName, boolean enableVtpm, CpeAction.ProviderCompletionCallback callback) {

      UpdateVmRequest request = GenericProviderParamBuilder.buildUpdateVmRequest(templateSpec, cloneName, enableVtpm);
      // The vTPM change is sent as one VM update, built from the template spec, the clone name and
      // the enable flag.
      OperationHandle<VmOpsResponse> oh = vmOps.update(request);

      log.debug("updateVtpm scheduled. OperationHandle Info: {}", oh.toString());
      callbackHelper.setProviderCallback(oh, callback);
      oh.getOutcome().whenComplete((response, ex) -> callbackHelper.handleResponse(oh.getOperationId(), (BulkOutcome) response, ex));

      return oh.getOperationId();
   }

   @Override
   public String createTemplate(TemplateVmSpec templateVmSpec, CpeAction.ProviderCompletionCallback callback) {
      CreateTemplateRequest ctr = GenericProviderParamBuilder.buildCreateTemplateRequest(templateVmSpec);
      // Template creation and deletion go through the provider operations group, like container
      // creation and deletion, rather than through the VM operations.
      OperationHandle<CreateResourcesResponse> oh = providerOps.createTemplates(ctr);
      log.debug("createTemplate scheduled. OperationHandle Info: {}", oh.toString());
      callbackHelper.setProviderCallback(oh, callback);
      oh.getOutcome()
         .whenComplete((response, ex) -> callbackHelper.handleResponse(oh.getOperationId(), (BulkOutcome) response, ex));

      return oh.getOperationId();
   }

   @Override
   public String deleteTemplate(TemplateVmSpec templateVmSpec, CpeAction.ProviderCompletionCallback callback) {
      DeleteTemplateRequest dtr = GenericProviderParamBuilder.buildDeleteTemplateRequest(templateVmSpec);
      OperationHandle<ProviderOpsResponse> oh = providerOps.deleteTemplates(dtr);
      log.debug("deleteTemplate scheduled. OperationHandle Info: {}", oh.toString());
      callbackHelper.setProviderCallback(oh, callback);
      oh.getOutcome()
         .whenComplete((response, ex) -> callbackHelper.handleResponse(oh.getOperationId(), (BulkOutcome) response, ex));

      return oh.getOperationId();
   }

   @Override
   public String getVersion() {
      // Fixed version string; nothing is asked of the provider.
      return "0.0.0";
   }

   /**
    * Blocks on the outcome with get(). Any exception in the try block is logged and swallowed,
    * leaving outcome null, which is then turned into CPAssertException. This covers a failed wait,
    * a failed cast, and a null result whose getStatus call throws. Callers therefore see either a
    * non-null outcome or that exception.
    */
   private OperationOutcome waitForCompletion(OperationHandle<?> operationHandle) {
      OperationOutcome outcome = null;
      try {
         outcome = (OperationOutcome) operationHandle.getOutcome().get();
         log.debug("Operation Status: {}", outcome.getStatus());
      } catch (Exception e) {
         log.error("Failed to wait for outcome : {}", e);
      }

      if (outcome == null) {
         throw new CPAssertException("OperationOutcome is null");
      }
      return outcome;
   }
}
