/*
 * Creates one desktop clone VM on vCenter and handles the bookkeeping after the clone task ends.
 * execute takes a CreateDesktopExecuteParam and builds the extra-config entries through the
 * subclass's constructExtraConfigs, usually with constructCommonExtraConfigs. It then calls the
 * subclass's createDesktopVM, which starts the vCenter call with vcCallback. When the task
 * finishes, CreateDesktopCallback updates the VM cache, the UUID and GPU reservations, the
 * reserved networks and the host state before the inherited callback logic runs. handleVcResult
 * records the new VM moid. The host, parent VM, network instruction and vGPU flag are filled in
 * during execute and read later by the callback.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo.CompletionResult;
import com.vmware.daas.cloneprep.internalvm.SpecificParentVmRecoverer;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.ExtraConfigKey;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.GUEST_CUSTOMIZATION_STATE;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.VMForkChildType;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil.NetworkConfigInstruction;
import com.vmware.daas.cloneprep.workflowengine.RecoverParentTemplateTask.RemediationAction;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.DuplicateName;
import com.vmware.vim25hic.HostCommunication;
import com.vmware.vim25hic.InvalidHostState;
import com.vmware.vim25hic.InvalidPowerState;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.OptionValue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Base action to create a clone
 */
public abstract class CreateDesktopAction extends VcAction {

    /**
     * Carries the per-run inputs to execute. It has no getter for the folder moid, so execute
     * reads that field directly. getReplicaVmUuId dereferences the replica VM, so the replica must
     * be non-null, and execute asserts this before it builds the extra config.
     */
    public static class CreateDesktopExecuteParam implements ActionInParam {

        private final String parentVmMoId;
        private final String datastoreMoId;
        private final String folderMoId;
        private final String machinePasswd;
        private final CPHost selectedHost;
        private final Map<ExtraConfigKey, String> additionalConfigs;
        private final CPVirtualMachine replicaVm;
        private final boolean isVGPUOnLocalDS;

        public CreateDesktopExecuteParam(
                CPVirtualMachine replicaVm, String parentVmMoId, String datastoreMoId, String folderMoId,
                CPHost selectedHost, String machinePasswd, Map<ExtraConfigKey, String> additionalConfigs,
                boolean isVGPUOnLocalDS) {
            this.replicaVm = replicaVm;
            this.parentVmMoId = parentVmMoId;
            this.datastoreMoId = datastoreMoId;
            this.folderMoId = folderMoId;
            this.selectedHost = selectedHost;
            this.machinePasswd = machinePasswd;
            this.additionalConfigs = additionalConfigs;
            this.isVGPUOnLocalDS = isVGPUOnLocalDS;
        }

        public CPVirtualMachine getReplicaVm() {
            return replicaVm;
        }

        public String getParentVmMoId() {
            return parentVmMoId;
        }

        public String getDatastoreMoId() {
            return datastoreMoId;
        }

        public CPHost getSelectedHost() { return selectedHost; }

        public String getReplicaVmUuId() { return replicaVm.getInstanceUuid(); }

        public String getMachinePasswd() { return machinePasswd; }

        public Map<ExtraConfigKey, String> getAdditionalConfigs() { return additionalConfigs; }
    }

    private static final CPLogger logger = new CPLogger(CreateDesktopAction.class);

    /**
     * Completion callback that does this action's cleanup and cache updates for a clone task, then
     * passes the same outcome to the inherited callback logic.
     */
    public class CreateDesktopCallback extends VcCompletionCallback {

        protected CreateDesktopCallback(final VcAction action) {
            super(action);
        }

        private void handleResult(final VcTaskStatus status, final Object result)
                throws CPVcSubsystemException, CPVcException {
            // mark provisioning done for all child types except for linked clones
            if( !(getAction() instanceof CreateLinkedCloneAction ) ) {
                // Linked-clone actions are excluded here. Every other action releases the host's
                // provisioning mark on any outcome, success or failure.
                selectedHost.provisioningDone();
            }

            // Cache and UUID bookkeeping is skipped for resync runs and for a null status. On
            // Success the result is the new VM moid: a vGPU clone on a local datastore is added to
            // the cache synchronously, and other clones asynchronously keyed by cloneUuid. Error
            // or TimedOut releases the UUID reservation, and any other status leaves it in place.
            if (!resync && status != null) {
                switch(status) {
                    case Success:
                        if (isVGPUOnLocalDS) {
                            vcConnection.addVmsToCacheSync((String)result);
                        } else {
                            vcConnection.addVmsToCacheAsync((String)result, cloneUuid);
                        }
                        break;
                    case Error:
                    case TimedOut:
                        vcConnection.unreserveVmUuid(cloneUuid);
                        break;
                    default:
                        // do nothing
                        break;
                }
            }

            // Any status other than Success, including null, releases the GPU reserved under
            // cloneUuid on the selected host when the clone uses vGPU on a local datastore.
            if (status != VcTaskStatus.Success) {
                if (isVGPUOnLocalDS) {
                    selectedHost.unreserveGPU(cloneUuid);
                }
            }
            
            // On Error the network reservations in instruction are rolled back. For non-linked
            // clones, a vCenter fault carried in a CPVcSubsystemException is then sorted:
            // host-state or communication faults mark the host failed, a duplicate name caches the
            // existing VM, and an invalid power state starts a background power-on of the parent.
            if (status == VcTaskStatus.Error) {
                getAction().rollbackReservedNetworks(instruction);
                // if the VM already exists, add it to the cache
                if(result instanceof  CPVcSubsystemException && !(getAction() instanceof CreateLinkedCloneAction) ) {
                    MethodFault vcFault = ((CPVcSubsystemException) result).getVcFault();
                    if (vcFault instanceof InvalidHostState || vcFault instanceof HostCommunication) {
                        selectedHost.markAsFailed();
                        logger.warn("Marking host " + selectedHost.getMoid() +
                                " as failed: " + VcUtil.getMethodFaultMessage((CPVcSubsystemException) result));
                    } else if (vcFault instanceof DuplicateName) {
                        // The existing VM is cached only when the fault names it; a fault with no
                        // object or no value is skipped.
                        if(((DuplicateName) vcFault).getObject() != null &&
                                ((DuplicateName) vcFault).getObject().getValue() != null) {
                            String duplicatedVmMoid = ((DuplicateName) vcFault).getObject().getValue();
                            vcConnection.addVmsToCacheSync(duplicatedVmMoid);
                            logger.warn("VM: {} already exists. Adding it to the cache.", duplicatedVmMoid);
                        }
                    } else if (vcFault instanceof InvalidPowerState) {
                        // The recovery runs on a new thread, so the callback returns without
                        // waiting for the power-on.
                        new Thread(new SpecificParentVmRecoverer(selectedParentVm, vcConnection,
                                RemediationAction.POWERON)).start();
                        logger.warn("Parent vm: " + selectedParentVm.getMoid() +
                                " is powered off: " + VcUtil.getMethodFaultMessage((CPVcSubsystemException) result));
                    }
                }
            }
        }

        @Override
        public void invoke(final VcTaskStatus status, final Object result) {
            // Bookkeeping failures are logged and swallowed. The finally block passes the same
            // status and result to the inherited invoke in every case, so the task's completion
            // handling still runs.
            try {
                handleResult(status, result);
            } catch (final Exception e) {
                logger.warn("Exception encountered during callback handling", e);
            }
            finally {
                super.invoke(status, result);
            }
        }
    };

    protected final String cloneUuid;
    protected final String vmName;
    protected final String vmGuestName;
    protected final String rpMoid;
    protected final boolean resync;
    /**
     * Set only by handleVcResult on success; getResultCloneMoId asserts that it is non-empty.
     */
    protected String mResultCloneMoId;
    /**
     * May be null for resync runs, in which case getFolderMoId looks it up once and keeps it.
     */
    protected String folderMoId;
    protected VMForkChildType childType;
    /**
     * Filled by populateInstantCloneParams. The callback reads it to release provisioning or GPU
     * reservations and to mark the host failed.
     */
    protected CPHost selectedHost;
    protected CPVirtualMachine selectedParentVm;
    /**
     * Network setup chosen by the subclass before launch; the callback rolls its reservations back
     * on Error.
     */
    protected NetworkConfigInstruction instruction = null;
    /**
     * Copied from the execute param. It decides whether the callback adds the VM to the cache
     * synchronously and whether it releases a GPU.
     */
    protected boolean isVGPUOnLocalDS;
    protected final Map<String, Set<String>> nicNetworkMoIdsMap;

    public CreateDesktopAction(final Task parentTask, final IVcConnection vcConnection,
                               final String cloneUuid, final String newVmName, final String vmGuestName,
                               final String folderMoId, final VMForkChildType childType, final boolean resync,
                               final String rpMoid, final Map<String, Set<String>> nicNetworkMoIdsMap) {
        super(parentTask, vcConnection, rpMoid);

        // Replaces the inherited callback, so every completion, including errors raised inside
        // execute, passes through CreateDesktopCallback.
        vcCallback = new CreateDesktopCallback(this);

        // Fails fast on a missing connection, VM name, guest name or child type. A null cloneUuid
        // is accepted only for resync runs.
        validateInput(vcConnection, cloneUuid, newVmName, vmGuestName, childType, resync);
        this.cloneUuid = cloneUuid;
        vmName = newVmName;
        this.vmGuestName = vmGuestName;
        this.folderMoId = folderMoId;
        this.rpMoid = rpMoid;
        this.childType = childType;
        this.resync = resync;
        mSharesNum = 10;
        this.nicNetworkMoIdsMap = nicNetworkMoIdsMap;

        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new CreateDesktopAction for Task " + parentTask);
        }
    }

    private void validateInput(IVcConnection vcConnection, String cloneUuid, String vmName, String vmGuestName,
                               VMForkChildType childType, boolean resync) {
        Assert.notNull(vcConnection, "VC connection is null.");
        if (!resync) {
            Assert.notNull(cloneUuid, "CloneUUID is null");
        }
        Assert.notNullOrEmpty(vmName, "Null param: vmName");
        Assert.notNullOrEmpty(vmGuestName, "Vm Guest name is null.");
        Assert.notNull(childType, "Fork ChildType is null.");
    }

    public String getResultCloneMoId() {
        // Valid only after a successful completion; before that, or after a failure, the assertion
        // fails.
        Assert.that(StringUtils.isNotEmpty(mResultCloneMoId), "Accessed clone moid before completion");
        return this.mResultCloneMoId;
    }

    protected String getFolderMoId() throws CPException {
        // Resync runs resolve the folder from the resource pool once and cache it. Non-resync runs
        // need the folder moid up front, so a null value fails the assertion.
        if (folderMoId == null) {
            if (!resync) {
                Assert.notNullOrEmpty(folderMoId, "Folder moid is null.");
            } else {
                folderMoId = Util.getResyncFolderMoId(vcConnection, rpMoid);
            }
        }
        return folderMoId;
    }

    @Override
    public void execute(final ActionInParam actionParams) {
        Assert.notNull(actionParams, "Null parameter passed.");
        Assert.that(actionParams instanceof CreateDesktopExecuteParam,
                "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
        // A canceled action must not be started.
        Assert.that(getResult() != CompletionResult.Canceled, "Executing a canceled action.");

        if (logger.isDebugEnabled()) {
            logger.debug("Executing action " + this);
        }
        try {

            final CreateDesktopExecuteParam param = (CreateDesktopExecuteParam)actionParams;
            Assert.notNull(param.getReplicaVm(), "Replica Vm is null");
            // The folder moid must be in place before constructExtraConfigs, because the VM path
            // entry reads it through getFolderMoId.
            this.folderMoId = param.folderMoId;
            final List<OptionValue> extraConfigValues = constructExtraConfigs(param);
            // Set before createDesktopVM starts the task, so the callback sees the value for this
            // run.
            this.isVGPUOnLocalDS = param.isVGPUOnLocalDS;
            createDesktopVM(vcConnection, param, extraConfigValues);
        } catch (final CPException ex) {
            logger.error("Failed to execute CreateDesktopAction for VM: " + vmName + " : " + ex.getMessage(), ex);
            // A CPException from building the config or launching the clone becomes an Error
            // completion. The callback's Error handling therefore runs just as it does for a
            // failed vCenter task.
            vcCallback.invoke(VcTaskStatus.Error, ex);
        }
    }

    /**
     * The fork-clone subclass starts its vCenter call here and passes vcCallback, so completion
     * reaches CreateDesktopCallback.
     */
    protected abstract void createDesktopVM(final IVcConnection vcConnection,
            final CreateDesktopExecuteParam param, final List<OptionValue> extraConfigValues) throws CPException;

    /**
     * Defines the extra configuration that needs to be set as extraConfig option on the new clone.
     * To be implemented in the derived action class by making use of the constructCommonExtraConfigs
     */
    protected abstract List<OptionValue> constructExtraConfigs(final CreateDesktopExecuteParam param) throws CPException;

    /**
     * Builds the entries shared by subclasses; resync runs leave out the guest VM path entry.
     */
    protected Map<ExtraConfigKey, String> constructCommonExtraConfigs(final CreateDesktopExecuteParam param) throws CPException {
        final Map<ExtraConfigKey, String> xconfig = constructPostMachineConfig(param);
        if (!resync) {
            addDefaultGuestInfoVmPath(xconfig);
        }

        return xconfig;
    }

    protected void constructMachinePasswordConfig(final CreateDesktopExecuteParam param, final Map<ExtraConfigKey, String> xconfig)
            throws CPException {
        final String machinePassword = param.getMachinePasswd();
        Assert.notNullOrEmpty(machinePassword, "Machine Password must be supplied for non surrogate clone.");
        // Util writes the password-related entries into xconfig using the guest name and
        // cloneUuid.
        Util.constructMachinePassword(machinePassword, vmGuestName, cloneUuid, xconfig);
    }

    private Map<ExtraConfigKey, String> constructPostMachineConfig(final CreateDesktopExecuteParam param) {
        // Starts from the seeded map and sets fixed values. The clone's customization state is
        // marked pending, and the parent, replica and related guest-info keys are cleared to empty
        // strings.
        final Map<ExtraConfigKey, String> xconfig = VcUtil.seedClonePrepExtraConfig();
        xconfig.put(ExtraConfigKey.WRITABLE_DISK_NO_DELETE, "true");
        xconfig.put(ExtraConfigKey.GUESTINFO_SHUTDOWN_CLEANUP, "1");
        xconfig.put(ExtraConfigKey.GUESTINFO_ACTIVATE_KMS, "1");
        xconfig.put(ExtraConfigKey.GUESTINFO_HOSTNAME, vmGuestName);
        xconfig.put(ExtraConfigKey.CP_REPLICA_UUID, param.getReplicaVmUuId());

        // indicate that the clone's customization is pending
        xconfig.put(ExtraConfigKey.GUESTINFO_CLONE_CUSTOMIZE_STATE, GUEST_CUSTOMIZATION_STATE.pending.name());
        xconfig.put(ExtraConfigKey.GUESTINFO_PARENT_CUSTOMIZE_STATE, "");
        xconfig.put(ExtraConfigKey.GUESTINFO_REPLICA_CUSTOMIZE_STATE, "");
        xconfig.put(ExtraConfigKey.GUESTINFO_IT, "");
        xconfig.put(ExtraConfigKey.GUESTINFO_REPLICA, "");
        xconfig.put(ExtraConfigKey.GUESTINFO_PARENT, "");

        Map<ExtraConfigKey, String> additionalConfigs = param.getAdditionalConfigs();
        // Caller-supplied entries are applied last, so they override any fixed value with the same
        // key. For example, an additional GUESTINFO_HOSTNAME entry replaces vmGuestName.
        if (additionalConfigs != null) {
            xconfig.putAll(param.getAdditionalConfigs());
        }
        return xconfig;
    }

    /**
     * Adds default guest info vm path extra configuration option to the target
     * xconfig.
     *
     * @param xconfig
     *            the target extra configs map
     */
    private void addDefaultGuestInfoVmPath(final Map<ExtraConfigKey, String> xconfig)
            throws CPException {
        final String folderMoId = getFolderMoId();
        final CPFolder folder = vcConnection.getFolderByMoid(folderMoId);
        // The path is the folder's path, a slash, then the VM name: folder path P and vmName
        // desk01 give P/desk01.
        xconfig.put(ExtraConfigKey.GUESTINFO_VM_PATH, folder.getPath() + "/" + vmName);
    }

    protected void populateInstantCloneParams(final CreateDesktopExecuteParam param) throws CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(param.getParentVmMoId()), "Parent VM moId for the clone is null.");
        // The host and parent VM are kept on the action for the completion callback, which may
        // mark the host failed or power the parent on after a fault.
        selectedHost = param.getSelectedHost();
        selectedParentVm = vcConnection.getVirtualMachineByMoid(param.getParentVmMoId());
    }

    @Override
    protected void handleVcResult(final VcTaskStatus status, final Object result,
                                  final RetryOperation retryOperation) {
        if (logger.isDebugEnabled()) {
            logger.debug("Perf:CreateDesktopAction.Done; vmName=" + vmName);
        }

        // If success, validate that the result is of the right type.
        retryOperation.retry = false;
        if (status == VcTaskStatus.Success) {
            // On success the result must be a non-empty String moid, which is stored for
            // getResultCloneMoId.
            Assert.notNull(result, "Clone VM's MoId is null on success");
            Assert.that(result instanceof String, "createForkClone operation succeeded but result is of the wrong type: "
                    + result.getClass().getName());
            mResultCloneMoId = (String) result;
            Assert.that(StringUtils.isNotEmpty(mResultCloneMoId), "Invalid Empty Clone VM MoId");

            if (logger.isDebugEnabled()) {
                logger.debug("Clone created with VM MoId: " + mResultCloneMoId);
            }
        }
    }
}
