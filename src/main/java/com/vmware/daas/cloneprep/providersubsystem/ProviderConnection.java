/*
 * Wraps one provider connection behind the combined IProviderConnection interface. The constructor
 * picks a subsystem delegate, plus a discovery delegate for Nutanix_Prism only, from the spec's
 * provider type and then checks the provider's version. After construction, each
 * IProviderSubsystem and IProviderDiscovery method forwards its arguments to one of the two
 * delegates and returns the delegate's result unchanged. Neither delegate field is reassigned once
 * the constructor returns, so the proxy's only state is the two delegates and the spec. Provider
 * resources are released through shutdown, which reaches the subsystem only.
 */
package com.vmware.daas.cloneprep.providersubsystem;

import com.vmware.daas.cloneprep.action.cpe.CpeAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;
import com.vmware.daas.cloneprep.model.cpe.TemplateVmSpec;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.model.cpe.discovery.Hosts;
import com.vmware.daas.cloneprep.model.cpe.discovery.Images;
import com.vmware.daas.cloneprep.model.cpe.discovery.Networks;
import com.vmware.daas.cloneprep.model.cpe.discovery.PhysicalGpuProfiles;
import com.vmware.daas.cloneprep.model.cpe.discovery.ResourceContainers;
import com.vmware.daas.cloneprep.model.cpe.discovery.StorageContainers;
import com.vmware.daas.cloneprep.model.cpe.discovery.VirtualGpuProfiles;
import com.vmware.daas.cloneprep.providersubsystem.generic.GenericProviderSubsystem;
import com.vmware.daas.cloneprep.providersubsystem.nutanix.NutanixDiscovery;
import com.vmware.daas.cloneprep.providersubsystem.nutanix.NutanixSubsystem;
import com.vmware.daas.cloneprep.service.CloneDeleteSpec;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.service.TemplateSpec;

import java.util.List;

/**
 * Proxy to handle the calls to/from the underlying provider connection, it delegates the calls
 * to IProviderSubsystem and IProviderDiscovery APIs
 *
 */
public class ProviderConnection implements IProviderConnection {
    private static final CPLogger log = new CPLogger(ProviderConnection.class);
    /**
     * Final, so each switch branch must either assign it or throw. Because the default branch
     * throws, the field is always set before the version check in the try block reads it.
     */
    private final IProviderSubsystem iProviderSubsystem;
    /**
     * Stays null for Generic_Provider, which has no discovery implementation. Every
     * IProviderDiscovery method below delegates to this field.
     */
    private IProviderDiscovery iProviderDiscovery = null;
    /**
     * Kept as the same reference the caller passed in. getProviderConnectionSpec returns this
     * reference, not a copy.
     */
    private final ProviderConfig.ProviderConnectionSpec connSpec;

    /**
     * Builds the delegates for connSpec.providerType and checks the provider version before the
     * object is handed back. Any type other than Nutanix_Prism or Generic_Provider throws
     * CPException.
     */
    public ProviderConnection(ProviderConfig.ProviderConnectionSpec connSpec) throws CPException {
        this.connSpec = connSpec;
        // connSpec and its providerType must be non-null, because a switch on a null enum throws
        // NullPointerException.
        switch (connSpec.providerType) {
            case Nutanix_Prism:
                // Both Nutanix delegates are built from the same connSpec, so subsystem and
                // discovery calls refer to one connection.
                this.iProviderSubsystem = new NutanixSubsystem(connSpec);
                this.iProviderDiscovery = new NutanixDiscovery(connSpec);
                break;
            case Generic_Provider:
                // The discovery field keeps its null initializer on this path, so a generic
                // connection works only through IProviderSubsystem methods.
                this.iProviderSubsystem = new GenericProviderSubsystem(connSpec);
                // No discovery implementation for the generic provider.
                break;
            default:
                // Thrown before any delegate is created, so there is nothing to shut down on this
                // path. The message names the rejected provider type.
                throw new CPException("Unsupported provider type: " + connSpec.providerType);
        }
        // The version check must come after the subsystem is created, because the version is read
        // from the provider through it.
        try {
            String providerVersion = iProviderSubsystem.getVersion();
            // Passes the provider type along with the version string, since the minimum supported
            // version is checked per type. A CPException from this check lands in the catch below.
            ProviderVersionValidator.ValidateMinimumVersionSupport(connSpec.providerType, providerVersion);
        } catch (CPException e) {
            // Shuts the subsystem down before rethrowing, since the caller never receives this
            // object and could not release it. Only CPException is caught here.
            iProviderSubsystem.shutdown();
            // Rethrows the same exception object, so the caller sees the original message and
            // type.
            throw e;
        }
    }

    @Override
    public ProviderConfig.ProviderConnectionSpec getProviderConnectionSpec() {
        // This is the spec that chose the delegates. Changing it after construction does not
        // rebuild them.
        return connSpec;
    }

    @Override
    public IProviderSubsystem getProviderSubsystem() {
        // Returns the delegate itself, so calls made through it skip this proxy.
        return iProviderSubsystem;
    }

    @Override
    public IProviderDiscovery getProviderDiscovery() {
        // Null for Generic_Provider connections.
        return iProviderDiscovery;
    }

    // Methods implementation of IProviderSubsystem
    @Override
    public String getServiceUrl() {
        return iProviderSubsystem.getServiceUrl();
    }

    @Override
    public IProviderCapabilities getHypervisorCapabilities() {
        return iProviderSubsystem.getHypervisorCapabilities();
    }

    @Override
    public Object getDiscoveryOperations() {
        return iProviderSubsystem.getDiscoveryOperations();
    }

    @Override
    public Object getVmOperations() {
        return iProviderSubsystem.getVmOperations();
    }

    /**
     * Each asynchronous operation hands the caller's callback straight to the subsystem and
     * returns the subsystem's String as is. The proxy does not wrap the callback or register it
     * with CallbackTimeoutHandler, so completion and failure reporting depend wholly on the
     * subsystem.
     */
    @Override
    public String powerOnVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.powerOnVM(powerSpec, cloneIndex, callback);
    }

    @Override
    public String powerOffVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.powerOffVM(powerSpec, cloneIndex, callback);
    }

    @Override
    public String shutdownVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.shutdownVM(powerSpec, cloneIndex, callback);
    }

    @Override
    public String restartVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.restartVM(powerSpec, cloneIndex, callback);
    }

    @Override
    public String resetVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.resetVM(powerSpec, cloneIndex, callback);
    }

    @Override
    public String cloneVM(CloneProvisioningSpec provSpec, SingleCloneCreationSpec singleCloneCreationSpec,
                                    boolean isCloneFromTemplate, CpeAction.ProviderCompletionCallback callback) {
        // The placement spec and the isCloneFromTemplate flag are passed through as given. The
        // choice between cloning from a template and from a VM is made inside the subsystem.
        return iProviderSubsystem.cloneVM(provSpec, singleCloneCreationSpec, isCloneFromTemplate, callback);
    }

    @Override
    public String deleteVM(CloneDeleteSpec deleteSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.deleteVM(deleteSpec, cloneIndex, callback);
    }

    @Override
    public String moveVM(VmInfoSpec infoSpec, int cloneIndex, TemplateSpec templateSpec,
                                  CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.moveVM(infoSpec, cloneIndex, templateSpec, callback);
    }

    @Override
    public String createVmContainer(TemplateSpec templateSpec, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.createVmContainer(templateSpec, callback);
    }

    @Override
    public VmInfo getVMInfo(VmInfoSpec infoSpec, int cloneIndex) throws ProviderException {
        // ProviderException from the subsystem reaches the caller unchanged. This proxy adds no
        // handling for it.
        return iProviderSubsystem.getVMInfo(infoSpec, cloneIndex);
    }

    @Override
    public String deleteVmContainer(TemplateSpec templateSpec, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.deleteVmContainer(templateSpec, callback);
    }

    @Override
    public List<VmInfo> listVMs(TemplateSpec templateSpec) throws ProviderException {
        // Also reads from the provider through the subsystem and propagates ProviderException as
        // thrown, unlike getVirtualMachines below, which goes to the discovery delegate and
        // declares no exception.
        return iProviderSubsystem.listVMs(templateSpec);
    }

    @Override
    public String revertSnapshot(VmInfoSpec vmInfoSpec, int cloneIndex, String snapshotId,
                                       CpeAction.ProviderCompletionCallback callback) {
        // The cloneIndex parameter here fills the interface's vmIndex position, so the same index
        // selects the VM to revert.
        return iProviderSubsystem.revertSnapshot(vmInfoSpec, cloneIndex, snapshotId, callback);
    }

    @Override
    public String createSnapshot(VmInfoSpec vmInfoSpec, int vmIndex, String snapshotName,
                                       CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.createSnapshot(vmInfoSpec, vmIndex, snapshotName, callback);
    }

    @Override
    public String deleteAllSnapshots(VmInfoSpec vmInfoSpec, int vmIndex, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.deleteAllSnapshots(vmInfoSpec, vmIndex, callback);
    }

    @Override
    public String updateVtpm(TemplateSpec templateSpec, String vmName, boolean enableVtpm, CpeAction.ProviderCompletionCallback callback) {
        // Unlike the index-based methods, the target VM is named by vmName within the template's
        // container.
        return iProviderSubsystem.updateVtpm(templateSpec, vmName, enableVtpm, callback);
    }

    @Override
    public String createTemplate(TemplateVmSpec templateVmSpec,
                                           CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.createTemplate(templateVmSpec, callback);
    }

    @Override
    public String deleteTemplate(TemplateVmSpec templateVmSpec,
                                       CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.deleteTemplate(templateVmSpec, callback);
    }

    @Override
    public String getVersion() {
        // Asks the provider through the subsystem on each call, the same call the constructor used
        // for the version check.
        return iProviderSubsystem.getVersion();
    }

    @Override
    public void shutdown() {
        // Shuts down only the subsystem. IProviderDiscovery declares no shutdown method.
        iProviderSubsystem.shutdown();
    }

    // Methods implementation of IProviderDiscovery

    @Override
    public ResourceContainers listResourceContainers() {
        // Discovery calls go straight to iProviderDiscovery, which is null for Generic_Provider
        // connections.
        return iProviderDiscovery.listResourceContainers();
    }

    /**
     * Like listResourceContainers, this and each discovery method below depend on
     * iProviderDiscovery having been set, which only the Nutanix_Prism branch does.
     */
    @Override
    public Hosts getHosts() {
        return iProviderDiscovery.getHosts();
    }

    @Override
    public Networks getNetworks() {
        return iProviderDiscovery.getNetworks();
    }

    @Override
    public StorageContainers getStorageContainers() {
        return iProviderDiscovery.getStorageContainers();
    }

    @Override
    public Images getImages() {
        return iProviderDiscovery.getImages();
    }

    @Override
    public List<VmInfo> getVirtualMachines(TemplateSpec templateSpec) {
        // Takes the same TemplateSpec type as listVMs but goes to the discovery delegate instead
        // of the subsystem.
        return iProviderDiscovery.getVirtualMachines(templateSpec);
    }

    @Override
    public VirtualGpuProfiles getVirtualGpuProfiles(String clusterId) {
        // clusterId is forwarded unchanged, so the discovery delegate decides what an unknown or
        // empty id returns.
        return iProviderDiscovery.getVirtualGpuProfiles(clusterId);
    }

    @Override
    public PhysicalGpuProfiles getPhysicalGpuProfiles(String clusterId) {
        return iProviderDiscovery.getPhysicalGpuProfiles(clusterId);
    }
}
