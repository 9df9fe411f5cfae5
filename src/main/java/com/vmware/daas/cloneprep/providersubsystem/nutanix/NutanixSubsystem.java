/*
 * Adapts the clone-prep provider interface to the XPE library. Each scheduling method builds
 * request objects with NutanixParamBuilder, starts a task through an operations interface from the
 * factory, stores the caller's callback under the returned task id and returns that id. When a
 * task finishes, the library calls one of the completion handlers with a TaskInfo; the handler
 * removes the matching callback from the shared map, converts the TaskInfo into a
 * ProviderTaskResult and either invokes or fails the callback. Error text is sorted into fault
 * types by substring and regex checks. Synchronous reads convert results directly and throw
 * NutanixException, with a fault set when the cause is recognized.
 */
package com.vmware.daas.cloneprep.providersubsystem.nutanix;

import com.vmware.daas.cloneprep.action.cpe.CpeAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.ProviderApiProfileEntry;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;
import com.vmware.daas.cloneprep.model.cpe.TemplateVmSpec;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.providersubsystem.CallbackTimeoutHandler;
import com.vmware.daas.cloneprep.providersubsystem.IProviderCapabilities;
import com.vmware.daas.cloneprep.providersubsystem.IProviderSubsystem;
import com.vmware.daas.cloneprep.providersubsystem.ProviderTaskResult;
import com.vmware.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.vmware.daas.cloneprep.service.CloneDeleteSpec;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.Fault;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.service.TemplateSpec;
import com.vmware.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.vmware.horizon.sg.xpe.lib.commoninterface.ProviderInitializer;
import com.vmware.horizon.sg.xpe.lib.commoninterface.operation.DiscoveryInterface;
import com.vmware.horizon.sg.xpe.lib.commoninterface.operation.TemplateOperationsInterface;
import com.vmware.horizon.sg.xpe.lib.commoninterface.operation.VMOperationInterface;
import com.vmware.horizon.sg.xpe.lib.commoninterface.operation.impl.ProviderInitializerImpl;
import com.vmware.horizon.sg.xpe.lib.model.NutanixApiVersion;
import com.vmware.horizon.sg.xpe.model.Snapshot.Snapshots;
import com.vmware.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.vmware.horizon.sg.clouddriver.base.model.ImageConfig;
import com.vmware.horizon.sg.clouddriver.base.model.NetworkConfig;
import com.vmware.horizon.sg.clouddriver.base.model.ResourceContainerConfig;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ImageConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.NetworkConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ProviderAccessNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ResourceContainerConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.SubnetConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * One instance serves one provider endpoint. Its constructor must finish before any operation
 * runs, because the factory and callback map are created there.
 */
public class NutanixSubsystem implements IProviderSubsystem {

    private static final CPLogger log = new CPLogger(NutanixSubsystem.class);

    /**
     * Obtained in the constructor with the access URL. Every operation asks it for a fresh
     * discovery, template or VM operations interface and passes the completion handler that should
     * receive that task's result.
     */
    NutanixInterfaceFactory nutanixInterfaceFactory;
    IProviderCapabilities providerCapabilities;
    String providerUrlEndpoint;
    /**
     * Maps a task id to the callback waiting for it. Scheduling methods put entries and completion
     * handlers remove them, so each callback is delivered at most once. A concurrent map lets
     * these puts and removes happen from different threads without extra locking.
     */
    ConcurrentHashMap<String, CpeAction.ProviderCompletionCallback> providerCallbackMap;

    // Pattern for 503 Service Unavailable errors. Use case insensitive match on
    // "Response Code" followed by a colon, followed by "503" with optional
    // whitespace
    private static final Pattern SERVICE_UNAVAILABLE_PATTERN = Pattern.compile(
            "Response Code:\\s*503", Pattern.CASE_INSENSITIVE);

    // Pattern for "ETag mismatch" errors from XPE.
    private static final Pattern ETAG_MISMATCH_PATTERN = Pattern.compile(
            "If-Match header value passed .* because it doesn't match the current value in the server .*",
            Pattern.CASE_INSENSITIVE);

    /**
     * Initializes the provider library before the factory is obtained, so the factory can rely on
     * the initialized access settings. The access object is built from the connection spec, and
     * its URL selects the factory.
     */
    public NutanixSubsystem(ProviderConfig.ProviderConnectionSpec connSpec) {
        this.providerUrlEndpoint = connSpec.providerConnId.urlEndPoint;

        ProviderAccessNutanix providerAccessNutanix = NutanixParamBuilder.buildProviderAccessNutanix(connSpec);
        // The raw cast adapts the untyped ProviderInitializerImpl to the generic interface so init
        // can take a ProviderAccessNutanix.
        ProviderInitializer<ProviderAccessNutanix> providerInitializer = (ProviderInitializer) new ProviderInitializerImpl();
        NutanixApiVersion apiVersion = NutanixParamBuilder.getNutanixApiVersion(connSpec.providerApiVersion);
        // A null API version means the spec named no version this builder recognized. In that case
        // the init overload without a version is used, and the library picks its default.
        if (apiVersion != null) {
            log.debug("Specified API version: {}", apiVersion);
            providerInitializer.init(providerAccessNutanix, connSpec.x509TrustManager, apiVersion);
        } else {
            log.debug("Using XPE default API version");
            providerInitializer.init(providerAccessNutanix, connSpec.x509TrustManager);
        }
        nutanixInterfaceFactory = NutanixInterfaceFactory.getInstance(providerAccessNutanix.getUrl());
        providerCallbackMap = new ConcurrentHashMap<>();
        providerCapabilities = new NutanixProviderCapabilities();
    }

    @Override
    public String getServiceUrl() {
        return providerUrlEndpoint;
    }

    @Override
    public Object getDiscoveryOperations() {
        return nutanixInterfaceFactory.getDiscoveryOperationsInterface();
    }

    /**
     * Completions from the returned object are routed to onXpeComplete. They reach a caller only
     * if a callback was stored under the task's id through setProviderCallback.
     */
    @Override
    public Object getVmOperations() {
        // XPE uses templates for prepare and clone operations
        return nutanixInterfaceFactory.getTemplateOperationsInterface(this::onXpeComplete);
    }

    @Override
    public void shutdown() {
        log.info("Shutting down XPE Subsystem {}", providerUrlEndpoint);
    }

    @Override
    public IProviderCapabilities getHypervisorCapabilities() {
        return providerCapabilities;
    }

    /**
     * Does nothing when profiling is off (profileEntry is null). Otherwise it records the API
     * variant and name and then starts the timing with goRun. A failure while reading the stack
     * only loses the variant detail; the name is still recorded and the timing still starts.
     */
    private void enableApiProfiling(ProviderApiProfileEntry profileEntry, String apiName) {
        if (profileEntry == null) {
            return;
        }

        try {
            // stack[2] is invoked method name (enableApiProfiling <- clone/prepare <-
            // method)
            profileEntry.addProfileDetail(ProfileEntry.ProfileField.API_VARIANT, Thread.currentThread().getStackTrace()[2].getMethodName());
        } catch (Exception e) {
            log.warn("Failed to set provider API variant for profiling", e);
        }
        profileEntry.addProfileDetail(ProfileEntry.ProfileField.API_NAME, apiName);
        profileEntry.goRun();
    }

    /**
     * Registers the callback only when both callback and taskId are present. A null callback means
     * the caller wants no completion notice; the task still runs and its id is still returned to
     * the caller.
     */
    private void setProviderCallback(final String taskId, final CpeAction.ProviderCompletionCallback callback) {
        if (callback == null) {
            log.debug("Callback not requested for taskId: {}", taskId);
            return;
        }

        if (taskId == null) {
            log.error("setProviderCallback failed. taskId is null.");
            return;
        }

        // The callback is stored in the map and also handed to CallbackTimeoutHandler.
        // getProviderCallback undoes both, so a callback leaves the timeout tracking once its
        // completion arrives.
        providerCallbackMap.put(taskId, callback);
        CallbackTimeoutHandler.getInstance().addCallback(callback);
    }

    /**
     * Called on the completion path. At most one one-second wait is made before a single remove.
     * If the callback is still absent after that, null is returned and the completion is dropped
     * by the caller.
     */
    private CpeAction.ProviderCompletionCallback getProviderCallback(final String taskId) {
        // Wait 1 second if the callback is not yet registered, in case the task
        // completes before the callback has been stored.
        if (!providerCallbackMap.containsKey(taskId)) {
            log.debug("ProviderCallback not found for taskId: {}", taskId);
            try {
                Thread.sleep(1000); // Delay for 1 second
            } catch (InterruptedException e) {
                log.warn("getProviderCallback interrupted: {}", taskId, e);
            }
        }
        // remove (not get) makes delivery one-shot. A second completion for the same task id finds
        // nothing and is ignored.
        CpeAction.ProviderCompletionCallback providerCallback = providerCallbackMap.remove(taskId);
        if (providerCallback == null) {
            log.debug("ProviderCallback not registered for taskId: {}", taskId);
        } else {
            // No need to track the callback once we have successfully retrieved it from the map.
            CallbackTimeoutHandler.getInstance().removeCallback(providerCallback);
        }

        return providerCallback;
    }

    // Convert xpe task info to provider task result
    private ProviderTaskResult getProviderTaskResult(TaskInfo taskInfo) {
        // A null TaskInfo yields null. The handlers below read ptr.status without a null check, so
        // they depend on the library never passing null here.
        if (taskInfo == null) {
            return null;
        }

        ProviderTaskResult taskResult = new ProviderTaskResult();
        taskResult.id = taskInfo.id;
        taskResult.message = taskInfo.message;
        taskResult.data = taskInfo.data;

        // Only SUCCESS and IN_PROGRESS map to their own statuses. Any other status, including
        // ERROR, becomes Error.
        switch (taskInfo.status) {
        case SUCCESS:
            taskResult.status = ProviderTaskStatus.Success;
            break;
        case IN_PROGRESS:
            taskResult.status = ProviderTaskStatus.InProgress;
            break;
        default:
            taskResult.status = ProviderTaskStatus.Error;
            break;
        }

        return taskResult;
    }

    /**
     * Shared completion handler for most operations. An Error result goes to onFailure with a
     * classified NutanixException. Success and InProgress results both go to invoke unchanged, so
     * a callback may see an InProgress result.
     */
    private void onXpeComplete(TaskInfo taskInfo) {
        log.debug("XPE Callback Task Info [{}]: {}", taskInfo.id, taskInfo.toString());

        CpeAction.ProviderCompletionCallback providerCompletionCallback = getProviderCallback(taskInfo.id);
        if (providerCompletionCallback == null) {
            return;
        }

        ProviderTaskResult ptr = getProviderTaskResult(taskInfo);
        if (ProviderTaskStatus.Error.equals(ptr.status)) {
            // Parse TaskInfo message to see if this returns a fault
            NutanixException nex = parseXpeError(ptr.message);
            // The fault type set by parseXpeError travels with the exception and tells the
            // callback whether the failure is retryable.
            providerCompletionCallback.onFailure(ProviderTaskStatus.Error, nex);
            return;
        }
        providerCompletionCallback.invoke(ptr);
    }

    // Convert xpe task info to provider task result for deleteVmContainer
    // TaskInfo failures are treated as Success
    private ProviderTaskResult getProviderTaskResultForDeleteVmContainer(TaskInfo taskInfo) {
        // Unlike getProviderTaskResult, every status except IN_PROGRESS is reported as Success. An
        // ERROR TaskInfo for this delete therefore reaches the caller as Success, with the error
        // text still in message.
        if (taskInfo == null) {
            return null;
        }

        ProviderTaskResult taskResult = new ProviderTaskResult();
        taskResult.id = taskInfo.id;
        taskResult.message = taskInfo.message;
        taskResult.data = taskInfo.data;

        switch (taskInfo.status) {
        case IN_PROGRESS:
            taskResult.status = ProviderTaskStatus.InProgress;
            break;
        default:
            taskResult.status = ProviderTaskStatus.Success;
            break;
        }

        return taskResult;
    }

    /**
     * Never calls onFailure, because the conversion above cannot produce Error. The callback
     * always gets invoke with Success or InProgress.
     */
    private void onDeleteVmContainerComplete(TaskInfo taskInfo) {
        log.debug("XPE Callback Task Info [{}]: {}", taskInfo.id, taskInfo.toString());

        CpeAction.ProviderCompletionCallback providerCompletionCallback = getProviderCallback(taskInfo.id);
        if (providerCompletionCallback == null) {
            return;
        }

        ProviderTaskResult ptr = getProviderTaskResultForDeleteVmContainer(taskInfo);
        providerCompletionCallback.invoke(ptr);
    }

    /**
     * Precondition: the discovery call returns a non-null list whose elements are
     * ImageConfigNutanix. A null list fails at size(), and any other element type fails at the
     * cast. The list is returned as received.
     */
    public List<? extends ImageConfig> getTemplates() {
        DiscoveryInterface discoveryInterface = nutanixInterfaceFactory.getDiscoveryOperationsInterface();
        List<? extends ImageConfig> images = discoveryInterface.getImageConfig();

        log.debug("Images Count: {}", images.size());
        for (ImageConfig image : images) {
            ImageConfigNutanix ntxImage = ((ImageConfigNutanix) image);
            log.debug("Image ID: {}, Name: {}", image.getId(), image.getName());
            log.debug("Image Version ID: {}", ntxImage.getVersionId());

            log.debug("Image Info: {}", image.toString());
        }
        return images;
    }

    /**
     * The unchecked cast is only for logging cluster fields. The list returned is the same object
     * the discovery call produced.
     */
    public List<? extends ResourceContainerConfig> getClusters() {
        DiscoveryInterface discoveryInterface = nutanixInterfaceFactory.getDiscoveryOperationsInterface();
        List<? extends ResourceContainerConfig> clusters = discoveryInterface.listResourceContainers();

        List<ResourceContainerConfigNutanix> nutanixCluster = (List<ResourceContainerConfigNutanix>) clusters;
        log.debug("Clusters Count: {}", nutanixCluster.size());
        for (ResourceContainerConfigNutanix cluster : nutanixCluster) {
            log.debug("Cluster ID: {}, Name: {}", cluster.getClusterReference(), cluster.getName());
            log.debug("Cluster Info: {}", cluster.toString());
        }

        return clusters;
    }

    /**
     * Logs every subnet of every network. Networks themselves are not logged, and the original
     * list is returned unchanged.
     */
    public List<? extends NetworkConfig> getNetworks() {
        DiscoveryInterface discoveryInterface = nutanixInterfaceFactory.getDiscoveryOperationsInterface();
        List<? extends NetworkConfig> networkConfig = discoveryInterface.getNetworkConfig();

        List<NetworkConfigNutanix> networks = (List<NetworkConfigNutanix>) networkConfig;
        log.debug("Network Count: {}", networks.size());
        for (NetworkConfigNutanix network : networks) {
            for (SubnetConfigNutanix subnets : network.getSubnets()) {
                log.debug("Subnet ID: {}, Name: {}, Kind: {}", subnets.getUuid(), subnets.getName(), subnets.getKind());
                log.debug("Subnet Info: {}", subnets.toString());
            }
        }
        return networkConfig;
    }

    public void getAllVirtualMachines() {
        DiscoveryInterface discoveryInterface = nutanixInterfaceFactory.getDiscoveryOperationsInterface();
        VmTemplateNutanix vmTemplateNutanix = new VmTemplateNutanix();
        vmTemplateNutanix.setId("CPE");
        vmTemplateNutanix.setName("DemoPool");
        List<? extends VirtualMachine> vms = discoveryInterface.getVirtualMachines(vmTemplateNutanix);

        log.debug("VM Count: {}", vms.size());
        for (VirtualMachine vm : vms) {
            log.debug("VM Name {}, ID: {}", vm.getStatus().getName(), vm.getMetadata().getUuid());
            log.debug("VM Info: {}", vm.toString());
        }
    }

    /**
     * Returns null, not an empty list, when the library returns null. An empty result gives an
     * empty list. Each VM is converted by VmInfoParser in provider order.
     */
    @Override
    public List<VmInfo> listVMs(TemplateSpec templateSpec) throws NutanixException {
        DiscoveryInterface discoveryInterface = nutanixInterfaceFactory.getDiscoveryOperationsInterface();
        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(templateSpec);
        // The template is built before the try, so failures in building it propagate unwrapped.
        // Failures in the library call or in parsing are wrapped in NutanixException.
        try {
            List<? extends VirtualMachine> vms = discoveryInterface.getVirtualMachines(vmTemplateNutanix);

            if (vms == null) {
                log.debug("getVirtualMachines returned null for id={}, name={}", vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
                return null;
            }

            List<VmInfo> vmList = new ArrayList<>();
            for (VirtualMachine vm : vms) {
                vmList.add(VmInfoParser.parseVirtualMachineNutanix(vm));
            }
            return vmList;

        } catch (Exception e) {
            String err = String.format("getVirtualMachines failed for id=%s, name=%s: %s", vmTemplateNutanix.getId(),
                    vmTemplateNutanix.getName(), e.getMessage());
            NutanixException nex = new NutanixException(err, e);

            String exMsg = e.getMessage();
            // Only this specific library message marks the fault as retryable. Any other exception
            // is thrown with no fault type set.
            if (exMsg != null && exMsg.contains("Failed to fetch all Virtual Machines for Template")) {
                nex.setFault(Fault.FaultType.CAPACITY_PROVIDER_FAULT_RETRYABLE);
            }
            log.warn(err, e);
            throw nex;
        }
    }

    /**
     * Starts the XPE prepare operation, since the provider has no separate template creation. The
     * task id is returned before preparation finishes, and the callback learns the result through
     * onXpeComplete.
     */
    @Override
    public String createVmContainer(TemplateSpec templateSpec, CpeAction.ProviderCompletionCallback callback) {
        TemplateOperationsInterface templateOperations = nutanixInterfaceFactory
                .getTemplateOperationsInterface(this::onXpeComplete);
        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(templateSpec);
        TaskInfo taskInfo = templateOperations.prepare(vmTemplateNutanix);

        // On a missing task or id, validateTaskInfo has already invoked the callback with Error.
        // The caller then gets null and no callback is registered.
        if (!validateTaskInfo(taskInfo, callback)) {
            return null;
        }

        // The callback is stored only after prepare has returned, so a fast completion can arrive
        // first. The one-second wait in getProviderCallback covers this gap.
        setProviderCallback(taskInfo.id, callback);

        log.debug("Prepare scheduled. Task Info: {}", taskInfo.toString());

        return taskInfo.id;
    }

    /**
     * Template-based clone path. Its completion is routed to onXpeComplete, like the VM-based path
     * below.
     */
    private TaskInfo cloneFromTemplate(VmTemplateNutanix vmTemplateNutanix,
            com.vmware.horizon.sg.clouddriver.base.model.VmInfo vmInfo) {
        TemplateOperationsInterface templateOperations = nutanixInterfaceFactory
                .getTemplateOperationsInterface(this::onXpeComplete);

        TaskInfo taskInfo = templateOperations.clone(vmTemplateNutanix, vmInfo);

        return taskInfo;
    }

    private TaskInfo cloneFromVM(VmTemplateNutanix vmTemplateNutanix,
            com.vmware.horizon.sg.clouddriver.base.model.VmInfo vmInfo) {
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(this::onXpeComplete);

        TaskInfo taskInfo = vmOperations.clone(vmTemplateNutanix, vmInfo);

        return taskInfo;
    }

    /**
     * The callback must be non-null here, because getProfileEntry is called on it before any null
     * check. The profiling name recorded depends on which clone path is taken.
     */
    @Override
    public String cloneVM(CloneProvisioningSpec provSpec, SingleCloneCreationSpec singleCloneCreationSpec,
            boolean isCloneFromTemplate, CpeAction.ProviderCompletionCallback callback) {
        // The clone source is chosen by the isCloneFromTemplate flag, which is passed into the
        // template builder. The flag also selects the template operations interface or the VM
        // operations interface below.
        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(provSpec,
                singleCloneCreationSpec, isCloneFromTemplate);
        com.vmware.horizon.sg.clouddriver.base.model.VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(singleCloneCreationSpec);

        TaskInfo taskInfo;
        if (isCloneFromTemplate) {
            enableApiProfiling(callback.getProfileEntry(), "xpe.templateOperations.clone");
            taskInfo = cloneFromTemplate(vmTemplateNutanix, vmInfo);
        } else {
            enableApiProfiling(callback.getProfileEntry(), "xpe.vmOperations.clone");
            taskInfo = cloneFromVM(vmTemplateNutanix, vmInfo);
        }

        // The profiling timer has already been started with goRun, even when the task turns out to
        // be invalid and null is returned.
        if (!validateTaskInfo(taskInfo, callback)) {
            return null;
        }

        setProviderCallback(taskInfo.id, callback);

        log.debug("Clone scheduled. Task Info [{}]: {}", taskInfo.id, taskInfo.toString());

        return taskInfo.id;
    }

    /**
     * Like cloneVM, this requires a non-null callback because of the profiling call. The clone to
     * delete is chosen by cloneIndex in the delete spec.
     */
    @Override
    public String deleteVM(CloneDeleteSpec deleteSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(this::onXpeComplete);

        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(deleteSpec.templateSpec);
        com.vmware.horizon.sg.clouddriver.base.model.VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(deleteSpec, cloneIndex);

        enableApiProfiling(callback.getProfileEntry(), "xpe.vmOperations.delete");

        TaskInfo taskInfo = vmOperations.delete(vmTemplateNutanix, vmInfo);
        if (!validateTaskInfo(taskInfo, callback)) {
            return null;
        }

        setProviderCallback(taskInfo.id, callback);

        log.debug("DeleteVM scheduled. Task Info [{}]: {}", taskInfo.id, taskInfo.toString());

        return taskInfo.id;
    }

    @Override
    public String moveVM(VmInfoSpec infoSpec, int cloneIndex, TemplateSpec templateSpec, CpeAction.ProviderCompletionCallback callback) {
        nutanixInterfaceFactory.getVMOperationsInterface(this::onXpeComplete);
        NutanixParamBuilder.buildVmTemplateNutanix(templateSpec);
        NutanixParamBuilder.buildVmInfoWithMoid(infoSpec, cloneIndex);
        return "";
    }

    /**
     * Completion goes to onDeleteVmContainerComplete rather than onXpeComplete, so this delete
     * never reports Error to its callback once scheduled.
     */
    @Override
    public String deleteVmContainer(TemplateSpec templateSpec, CpeAction.ProviderCompletionCallback callback) {
        TemplateOperationsInterface templateOperations = nutanixInterfaceFactory
                .getTemplateOperationsInterface(this::onDeleteVmContainerComplete);
        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(templateSpec);
        // Only the call and its false argument are shown here. A missing task id is still reported
        // as Error through validateTaskInfo.
        TaskInfo taskInfo = templateOperations.deleteTemplateCategoryOnly(vmTemplateNutanix, false);

        if (!validateTaskInfo(taskInfo, callback)) {
            return null;
        }

        setProviderCallback(taskInfo.id, callback);

        log.debug("deleteTemplateCategoryOnly scheduled. Task Info [{}]: {}", taskInfo.id, taskInfo.toString());

        return taskInfo.id;
    }

    /**
     * This and the four power methods below share one pattern: build the template and VM info from
     * the power spec and clone index, start the operation, validate the task, then register the
     * callback. Results come back through onXpeComplete.
     */
    @Override
    public String powerOnVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(this::onXpeComplete);
        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(powerSpec.templateSpec);
        com.vmware.horizon.sg.clouddriver.base.model.VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(powerSpec, cloneIndex);

        TaskInfo taskInfo = vmOperations.powerOn(vmTemplateNutanix, vmInfo);
        if (!validateTaskInfo(taskInfo, callback)) {
            return null;
        }

        setProviderCallback(taskInfo.id, callback);

        log.debug("PowerOnVm scheduled. Task Info [{}]: {}", taskInfo.id, taskInfo.toString());

        return taskInfo.id;
    }

    /**
     * Same flow as powerOnVM, calling powerOff.
     */
    @Override
    public String powerOffVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(this::onXpeComplete);
        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(powerSpec.templateSpec);
        com.vmware.horizon.sg.clouddriver.base.model.VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(powerSpec, cloneIndex);

        TaskInfo taskInfo = vmOperations.powerOff(vmTemplateNutanix, vmInfo);
        if (!validateTaskInfo(taskInfo, callback)) {
            return null;
        }

        setProviderCallback(taskInfo.id, callback);

        log.debug("PowerOffVm scheduled. Task Info [{}]: {}", taskInfo.id, taskInfo.toString());

        return taskInfo.id;
    }

    /**
     * Same flow as powerOnVM, calling shutDown.
     */
    @Override
    public String shutdownVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(this::onXpeComplete);
        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(powerSpec.templateSpec);
        com.vmware.horizon.sg.clouddriver.base.model.VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(powerSpec, cloneIndex);

        TaskInfo taskInfo = vmOperations.shutDown(vmTemplateNutanix, vmInfo);
        if (!validateTaskInfo(taskInfo, callback)) {
            return null;
        }

        setProviderCallback(taskInfo.id, callback);

        log.debug("ShutdownVM scheduled. Task Info [{}]: {}", taskInfo.id, taskInfo.toString());

        return taskInfo.id;
    }

    /**
     * Same flow as powerOnVM, calling restart.
     */
    @Override
    public String restartVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(this::onXpeComplete);
        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(powerSpec.templateSpec);
        com.vmware.horizon.sg.clouddriver.base.model.VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(powerSpec, cloneIndex);

        TaskInfo taskInfo = vmOperations.restart(vmTemplateNutanix, vmInfo);
        if (!validateTaskInfo(taskInfo, callback)) {
            return null;
        }

        setProviderCallback(taskInfo.id, callback);

        log.debug("RestartVM scheduled. Task Info [{}]: {}", taskInfo.id, taskInfo.toString());

        return taskInfo.id;
    }

    /**
     * Same flow as powerOnVM, calling resetVm.
     */
    @Override
    public String resetVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(this::onXpeComplete);
        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(powerSpec.templateSpec);
        com.vmware.horizon.sg.clouddriver.base.model.VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(powerSpec, cloneIndex);

        TaskInfo taskInfo = vmOperations.resetVm(vmTemplateNutanix, vmInfo);
        if (!validateTaskInfo(taskInfo, callback)) {
            return null;
        }

        setProviderCallback(taskInfo.id, callback);

        log.debug("ResetVM scheduled. Task Info [{}]: {}", taskInfo.id, taskInfo.toString());

        return taskInfo.id;
    }

    /**
     * A synchronous read: the TaskInfo returned by getVmTask is used directly, so the completion
     * callback passed to the factory is an empty lambda. Any error that reaches the caller is a
     * NutanixException.
     */
    @Override
    public VmInfo getVMInfo(VmInfoSpec infoSpec, int cloneIndex) throws NutanixException {
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(r -> {
        });
        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(infoSpec.templateSpec);
        com.vmware.horizon.sg.clouddriver.base.model.VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(infoSpec, cloneIndex);
        // Read before the try, so a cloneIndex outside vmNames throws
        // ArrayIndexOutOfBoundsException unwrapped.
        String vmName = infoSpec.vmNames[cloneIndex];
        String vmNotFoundErrMsg = "Could not find VM on Prism Central";
        try {
            TaskInfo taskInfo = vmOperations.getVmTask(vmTemplateNutanix, vmInfo);

            if (taskInfo == null) {
                String err = String.format("GetVmTask failed for VM %s. TaskInfo not found.", vmName);
                log.warn(err);
                throw new NutanixException(err);
            }

            log.debug("GetVmTask complete for VM {}: {}", vmName, taskInfo.toString());

            // Throw exception if TaskInfo status is failed.
            if (taskInfo.status == TaskInfo.Status.ERROR) {
                String err = String.format("GetVmTask failed for VM %s. Error: %s", vmName, taskInfo.message);
                log.warn(err);
                NutanixException nex = new NutanixException(err);

                // A TaskInfo error saying "Could not find VM on Prism Central" means the
                // VM does not exist, so the fault type is set to ENTITY_NOT_FOUND.
                // IMPORTANT: This needs to be changed if XPE changes the error message in the
                // future.
                if (taskInfo.message != null && taskInfo.message.contains(vmNotFoundErrMsg)) {
                    nex.setFault(Fault.FaultType.ENTITY_NOT_FOUND);
                }
                throw nex;
            }

            // A non-error task with no data is also treated as a VM that does not exist, and it
            // gets the same ENTITY_NOT_FOUND fault as the error-message case.
            if (taskInfo.getData() == null) {
                String err = String.format("VM %s may not exist. VM data not found.", vmName);
                log.warn(err);
                NutanixException nex = new NutanixException(err);
                nex.setFault(Fault.FaultType.ENTITY_NOT_FOUND);
                throw nex;
            }

            VmInfo cpeVmInfo = VmInfoParser.parseTaskInfoNutanix(taskInfo);
            return cpeVmInfo;

        } catch (Exception e) {
            String err = String.format("GetVmTask failed for VM %s: %s", vmName, e.getMessage());
            NutanixException nex;
            // NutanixExceptions thrown inside the try are rethrown as they are, keeping any fault
            // already set. err is only used for the log line.
            if (e instanceof NutanixException) {
                nex = (NutanixException) e;
            } else {
                nex = new NutanixException(err, e);

                // An exception caused by "Could not find VM on Prism Central" means the
                // VM does not exist, so the fault type is set to ENTITY_NOT_FOUND.
                // IMPORTANT: This needs to be changed if XPE changes the error message in the
                // future.
                if (e.getCause() != null) {
                    // For other exceptions, the not-found text is looked for in the cause's
                    // message, not in the exception's own message. An exception with no cause
                    // never gets ENTITY_NOT_FOUND.
                    String exMsg = e.getCause().getMessage();
                    if (exMsg != null && exMsg.contains(vmNotFoundErrMsg)) {
                        nex.setFault(Fault.FaultType.ENTITY_NOT_FOUND);
                    }
                }
            }
            log.warn(err, nex);
            throw nex;
        }
    }

    /**
     * The snapshot to revert to is passed through buildVmInfoWithSnapshotId. Completion takes the
     * shared onXpeComplete path, so the callback receives the TaskInfo data as it is.
     */
    @Override
    public String revertSnapshot(VmInfoSpec vmInfoSpec, int cloneIndex, String snapshotId,
            CpeAction.ProviderCompletionCallback callback) {
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(this::onXpeComplete);
        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(vmInfoSpec.templateSpec);
        com.vmware.horizon.sg.clouddriver.base.model.VmInfo vmInfo = NutanixParamBuilder.buildVmInfoWithSnapshotId(vmInfoSpec, cloneIndex, snapshotId);

        TaskInfo taskInfo = vmOperations.revertSnapshot(vmTemplateNutanix, vmInfo);
        if (!validateTaskInfo(taskInfo, callback)) {
            return null;
        }

        setProviderCallback(taskInfo.id, callback);

        log.debug("RevertToSnapshot scheduled. Task Info [{}]: {}", taskInfo.id, taskInfo.toString());

        return taskInfo.id;
    }

    /**
     * Completion goes to onCreateSnapshotComplete, which replaces the result data with the
     * snapshot name. The snapshot name is passed to the builder in the snapshot id position.
     */
    @Override
    public String createSnapshot(VmInfoSpec vmInfoSpec, int vmIndex, String snapshotName,
            CpeAction.ProviderCompletionCallback callback) {
        VMOperationInterface vmOperations = nutanixInterfaceFactory
                .getVMOperationsInterface(this::onCreateSnapshotComplete);
        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(vmInfoSpec.templateSpec);
        com.vmware.horizon.sg.clouddriver.base.model.VmInfo vmInfo = NutanixParamBuilder.buildVmInfoWithSnapshotId(vmInfoSpec, vmIndex, snapshotName);

        TaskInfo taskInfo = vmOperations.createSnapshot(vmTemplateNutanix, vmInfo);
        if (!validateTaskInfo(taskInfo, callback)) {
            return null;
        }

        setProviderCallback(taskInfo.id, callback);

        log.debug("CreateSnapshot scheduled. Task Info [{}]: {}", taskInfo.id, taskInfo.toString());

        return taskInfo.id;
    }

    /**
     * Stricter than onXpeComplete: anything other than Success, including InProgress, is reported
     * through onFailure.
     */
    private void onCreateSnapshotComplete(TaskInfo taskInfo) {
        log.debug("XPE Callback Task Info [{}]: {}", taskInfo.id, taskInfo.toString());

        CpeAction.ProviderCompletionCallback providerCompletionCallback = getProviderCallback(taskInfo.id);
        if (providerCompletionCallback == null) {
            return;
        }

        ProviderTaskResult ptr = getProviderTaskResult(taskInfo);
        if (!ProviderTaskStatus.Success.equals(ptr.status)) {
            NutanixException nex = parseXpeError(ptr.message);
            providerCompletionCallback.onFailure(ProviderTaskStatus.Error, nex);
            return;
        }

        // If the data is not a Snapshot, the callback gets onFailure with a CPException wrapping
        // the NutanixException. Such a failure carries no fault type from parseXpeError.
        try {
            ptr.data = parseSnapshotData(ptr.data);
            providerCompletionCallback.invoke(ptr);
        } catch (Exception e) {
            log.error("An error occurred while processing the snapshot creation callback", e);
            providerCompletionCallback.onFailure(ProviderTaskStatus.Error, new CPException(e));
        }
    }

    /**
     * The checks run in order and the first match wins. A message containing both
     * "RATE_LIMIT_EXCEEDED" and "Response Code: 503" is classified as RATE_LIMIT_EXCEEDED. A null
     * or unmatched message gives an exception with no fault type.
     */
    private NutanixException parseXpeError(String errMessage) {
        NutanixException nex = new NutanixException(errMessage);
        if (errMessage == null) {
            return nex;
        }

        if (errMessage.contains("RATE_LIMIT_EXCEEDED")) {
            nex.setFaultType(Fault.FaultType.RATE_LIMIT_EXCEEDED);
        } else if (errMessage.contains("CONCURRENT_REQUESTS_NOT_ALLOWED")) {
            nex.setFaultType(Fault.FaultType.CAPACITY_PROVIDER_FAULT_RETRYABLE);
        } else if (errMessage.contains("SocketException") || errMessage.contains("SocketTimeoutException")) {
            nex.setFaultType(Fault.FaultType.NETWORK_FAULT);
        } else if (SERVICE_UNAVAILABLE_PATTERN.matcher(errMessage).find()) {
            nex.setFaultType(Fault.FaultType.SERVICE_UNAVAILABLE);
        } else if (ETAG_MISMATCH_PATTERN.matcher(errMessage).find()) {
            // ETag mismatch is treated as retryable
            nex.setFaultType(Fault.FaultType.CAPACITY_PROVIDER_FAULT_RETRYABLE);
        }

        return nex;
    }

    /**
     * Returns the snapshot's name for a Snapshots.Snapshot. Otherwise it throws, naming the actual
     * data class or "null".
     */
    private String parseSnapshotData(Object data) throws Exception {
        if (data instanceof Snapshots.Snapshot snapshot) {
            return snapshot.getName();
        }
        throw new NutanixException("TaskInfo.data is not of type Snapshot. Data:" + ((data != null) ? data.getClass().getName() : "null"));
    }

    /**
     * Starts the deleteAllSnapshot operation for the VM at vmIndex. The callback gets the shared
     * onXpeComplete result.
     */
    @Override
    public String deleteAllSnapshots(VmInfoSpec vmInfoSpec, int vmIndex, CpeAction.ProviderCompletionCallback callback) {
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(this::onXpeComplete);
        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(vmInfoSpec.templateSpec);
        com.vmware.horizon.sg.clouddriver.base.model.VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(vmInfoSpec, vmIndex);

        TaskInfo taskInfo = vmOperations.deleteAllSnapshot(vmTemplateNutanix, vmInfo);
        if (!validateTaskInfo(taskInfo, callback)) {
            return null;
        }
        setProviderCallback(taskInfo.id, callback);

        log.debug("DeleteAllSnapshots scheduled. Task Info [{}]: {}", taskInfo.id, taskInfo.toString());

        return taskInfo.id;
    }

    /**
     * Unlike createSnapshot, completion goes to onXpeComplete, so the callback receives the raw
     * TaskInfo data rather than a snapshot name.
     */
    public String getSnapshot(VmInfoSpec vmInfoSpec, int vmIndex, CpeAction.ProviderCompletionCallback callback) {
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(this::onXpeComplete);
        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(vmInfoSpec.templateSpec);
        com.vmware.horizon.sg.clouddriver.base.model.VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(vmInfoSpec, vmIndex);

        TaskInfo taskInfo = vmOperations.getSnapshot(vmTemplateNutanix, vmInfo);
        if (!validateTaskInfo(taskInfo, callback)) {
            return null;
        }
        setProviderCallback(taskInfo.id, callback);

        log.debug("getSnapshot scheduled. Task Info [{}]: {}", taskInfo.id, taskInfo.toString());

        return taskInfo.id;
    }

    /**
     * Update VM vTPM.
     *
     * Creates a VmInfo instance with a cloneName.
     * The cloneName is from the request VM.
     *
     * @param templateSpec Pool
     * @param cloneName Name of clone VM
     * @param enableVtpm Enable VTPM for the cloned VM
     * @param callback Callback function
     * @return the task id, or null if the task could not be scheduled
     */
    @Override
    public String updateVtpm(TemplateSpec templateSpec, String cloneName, boolean enableVtpm, CpeAction.ProviderCompletionCallback callback) {
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(this::onXpeComplete);
        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(templateSpec);
        com.vmware.horizon.sg.clouddriver.base.model.VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(cloneName);

        // enableVtpm is passed through to the library unchanged, and completion goes to
        // onXpeComplete.
        TaskInfo taskInfo = vmOperations.updateVtpm(vmTemplateNutanix, vmInfo, enableVtpm);
        if (!validateTaskInfo(taskInfo, callback)) {
            return null;
        }
        setProviderCallback(taskInfo.id, callback);

        log.debug("UpdateVtpm scheduled. Task Info [{}]: {}", taskInfo.id, taskInfo.toString());

        return taskInfo.id;
    }

    /**
     * Guard shared by every scheduling method. A null TaskInfo or a null id counts as not
     * scheduled. When a callback exists, it is invoked right away on the calling thread with an
     * Error result, not through onFailure, and the caller then returns null.
     */
    private boolean validateTaskInfo(TaskInfo taskInfo, CpeAction.ProviderCompletionCallback callback) {
        if (taskInfo == null || taskInfo.id == null) {
            log.warn("Invalid taskInfo returned for provider operation. TaskInfo: {}", taskInfo);
            if (callback != null) {
                callback.invoke(new ProviderTaskResult(ProviderTaskStatus.Error, "Task ID not set"));
            }
            return false;
        }

        return true;
    }

    // XPE does not support template creation or deletion See
    // createVmContainer/deleteVmContainer
    @Override
    public String createTemplate(TemplateVmSpec templateVmSpec, CpeAction.ProviderCompletionCallback callback) {
        throw new UnsupportedOperationException("createTemplate is not supported in NutanixSubsystem");
    }

    @Override
    public String deleteTemplate(TemplateVmSpec templateVmSpec, CpeAction.ProviderCompletionCallback callback) {
        throw new UnsupportedOperationException("deleteTemplate is not supported in NutanixSubsystem");
    }

    @Override
    public String getVersion() {
        return "0.0.0";
    }

    // Builds a sample connection spec
    private void test() {
        ProviderConfig.ProviderConnectionSpec connSpec = new ProviderConfig.ProviderConnectionSpec();
        connSpec.providerConnId = new ProviderConfig.ProviderConnectionId();
        connSpec.providerConnId.urlEndPoint = "https://pc1.example";
        connSpec.providerConnId.userName = "svcuser@corp.example";
        connSpec.password = "";
        connSpec.sslCertThumbprint = "c7ac0253d895202d069549f35e3b95d0a0aab6a74df085de62a7ead204072ccb";
    }
}
