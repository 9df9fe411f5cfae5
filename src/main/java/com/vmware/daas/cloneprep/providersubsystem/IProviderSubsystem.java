package com.vmware.daas.cloneprep.providersubsystem;

import com.vmware.daas.cloneprep.action.cpe.CpeAction;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.TemplateVmSpec;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.service.CloneDeleteSpec;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.service.TemplateSpec;

import java.util.List;

/**
 * Operations on one provider connection. Every method taking a ProviderCompletionCallback reports
 * success or failure through that callback and returns a String straight away. getVMInfo and
 * listVMs instead return their results directly and signal provider errors by throwing
 * ProviderException. cloneIndex and vmIndex select a VM within the spec's container. For getVMInfo
 * on a template the index is ignored.
 */
public interface IProviderSubsystem {

    /**
     * Get the URL link to the service
     */
    String getServiceUrl();

    /**
     * Hypervisor capabilities of this connection, such as whether snapshot names must be unique
     * and which container types hold VMs and templates.
     */
    IProviderCapabilities getHypervisorCapabilities();

    /**
     * Get the interface class to discover various providers in system
     */
    Object getDiscoveryOperations();

    /**
     * Get the interface class to perform various common actions on a VM.
     */
    Object getVmOperations();

    /**
     * Asynchronous calls follow below, they necessarily take a completion callback. Callback is called to notify
     * that the task was a success or it failed.
     */

    /**
     * Power on a VM
     */
    String powerOnVM(ClonePowerSpec powerSpec, int cloneIndex,
                               CpeAction.ProviderCompletionCallback callback);
    /**
     * Power off a VM
     */
    String powerOffVM(ClonePowerSpec powerSpec, int cloneIndex,
                               CpeAction.ProviderCompletionCallback callback);
    /**
     * Shutdown guest OS on a VM
     */
    String shutdownVM(ClonePowerSpec powerSpec, int cloneIndex,
                               CpeAction.ProviderCompletionCallback callback);
    /**
     * Restart guest OS on a VM
     */
    String restartVM(ClonePowerSpec powerSpec, int cloneIndex,
                               CpeAction.ProviderCompletionCallback callback);
    /**
     * Reset a given VM
     */
    String resetVM(ClonePowerSpec powerSpec, int cloneIndex,
                               CpeAction.ProviderCompletionCallback callback);
    /**
     * Create one clone from a given template.
     */
    String cloneVM(CloneProvisioningSpec provSpec,
                               SingleCloneCreationSpec clonePlacementInfo,
                               boolean isCloneFromTemplate, CpeAction.ProviderCompletionCallback callback);
    /**
     * Delete given clone VM
     */
    String deleteVM(CloneDeleteSpec deleteSpec, int cloneIndex,
                             CpeAction.ProviderCompletionCallback callback);
    /**
     * Move given clone in to another folder belonging to another template
     */
    String moveVM(VmInfoSpec infoSpec, int cloneIndex,
                           TemplateSpec destTemplateSpec,
                           CpeAction.ProviderCompletionCallback callback);
    /**
     * Create a VM Container. This is usually a folder of template VMs.
     */
    String createVmContainer(TemplateSpec templateSpec,
                                           CpeAction.ProviderCompletionCallback callback);
    /**
     * Get VM info for a given vm in a container. index refers to the index into the list of VMs obtained via listVMs. (if a template, index is ignored).
     */
    VmInfo getVMInfo(VmInfoSpec infoSpec, int cloneIndex) throws ProviderException;
    /**
     * Delete VM Container. This is usually a folder of template VMs.
     */
    String deleteVmContainer(TemplateSpec templateSpec,
                                           CpeAction.ProviderCompletionCallback callback);
    /**
     * List VMs in a container. This method fetches the data from provider.
     */
    List<VmInfo> listVMs(TemplateSpec templateSpec) throws ProviderException;
    /**
     * Revert a VM to the given snapshot
     */
    String revertSnapshot(VmInfoSpec vmInfoSpec, int vmIndex,
                                        String snapshotId,
                                        CpeAction.ProviderCompletionCallback callback);
    /**
     * Create a snapshot of a VM with the given snapshot name
     */
    String createSnapshot(VmInfoSpec vmInfoSpec, int vmIndex,
                                        String snapshotName,
                                        CpeAction.ProviderCompletionCallback callback);
    /**
     * Delete all snapshots of a VM
     */
    String deleteAllSnapshots(VmInfoSpec vmInfoSpec, int vmIndex,
                                     CpeAction.ProviderCompletionCallback callback);

    /**
     * Turns the virtual TPM on or off for the VM named vmName within the template's container. The
     * result arrives through the callback.
     */
    String updateVtpm(TemplateSpec templateSpec, String vmName, boolean enableVtpm,
                                CpeAction.ProviderCompletionCallback callback);

    /**
     * Creates a template from the given spec. Completion is reported through the callback, as with
     * the other asynchronous calls.
     */
    String createTemplate(TemplateVmSpec templateVmSpec,
                                       CpeAction.ProviderCompletionCallback callback);

    /**
     * Deletes the template described by the spec. The outcome arrives through the callback, not
     * the return value.
     */
    String deleteTemplate(TemplateVmSpec templateVmSpec,
                                       CpeAction.ProviderCompletionCallback callback);

    /**
     * Get Hypervisor version running the given connection.
     */
    String getVersion();

    /**
     * Shutdown the subsystem handler and free up all resources.
     */
    void shutdown();
}
