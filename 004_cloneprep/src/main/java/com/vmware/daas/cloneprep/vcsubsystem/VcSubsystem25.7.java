package com.vmware.daas.cloneprep.vcsubsystem;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.vcsubsystem.VcSubsystemLifecycle;
import com.vmware.vim25hic.CustomizationSpec;
import com.vmware.vim25hic.FileInfo;
import com.vmware.vim25hic.FolderFileInfo;
import com.vmware.vim25hic.HostDatastoreBrowserSearchResults;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.ObjectSpec;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.PropertyFilterSpec;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.SelectionSpec;
import com.vmware.vim25hic.TraversalSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualMachineCloneSpec;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualMachineProfileSpec;
import com.vmware.vim25hic.VirtualMachineRelocateSpec;
import com.vmware.vim25hic.VirtualMachineRelocateSpecDiskLocator;
import com.vmware.vim25hic.VirtualMachineRelocateTransformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class VcSubsystem25 extends VcSubsystemLifecycle implements IVcSubsystem {
    private static final CPLogger log = new CPLogger(
            VcSubsystem25.class);

    // A single VC API call, run through callVcMethod() or callVcMethodAsync().
    public interface IVcMethodCall<T> {
        T invoke() throws Exception;
    }

    // Reconfigures a VM so that its extra config holds the given machine.id value.
    private static class SetMachineDotIdMethod implements IVcMethodCall<ManagedObjectReference> {
        private final VcSubsystem25 vcSubsystem;
        private final ManagedObjectReference vmMor;
        private final String value;

        public SetMachineDotIdMethod(
                VcSubsystem25 vcSubsystem,
                String value,
                ManagedObjectReference vmMor) {
            // All three arguments are required. An empty value is rejected the same way as a null
            // one.
            Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
            Assert.that(vmMor != null, "The MoId of the VM should not be null.");
            Assert.that(StringUtils.isNotEmpty(value), "The machine.id value should not be null.");
            this.vcSubsystem = vcSubsystem;
            this.vmMor = vmMor;
            this.value = value;
        }

        /**
         * Only extraConfig is filled in the spec. The returned MoRef is the reconfigure task, not
         * the VM.
         */
        @Override
        public ManagedObjectReference invoke() throws Exception {
            OptionValue machineDoIdOption = new OptionValue();
            machineDoIdOption.setValue(value);
            machineDoIdOption.setKey("machine.id");

            VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
            spec.getExtraConfig().add(machineDoIdOption);
            return vcSubsystem.getService().reconfigVMTask(vmMor, spec);
        }
    }

    @Override
    public String toString() {
        return String
                .format("VC URL: " + vimConfig.getServiceUrl() + ", Username: " + vimConfig.getUsername());
    }

    /**
     * Walks the parent chain upward from the given entity and returns the MoId of the first
     * Datacenter reached. Throws CPVcUnexpectedResultException when none is found, so callers
     * never get an empty string back.
     */
    public String getDatacenter(final ManagedObjectReference mor)
            throws CPVcSubsystemException, CPVcException {
        Assert.notNull(mor, "Null parameter: mor");
        Assert.that(StringUtils.isNotEmpty(mor.getType()), "Null or empty parameter: mor.type");
        Assert.that(StringUtils.isNotEmpty(mor.getValue()), "Null or empty parameter: mor.value");

        // Stays empty when no Datacenter-typed object comes back. The check after the loop relies
        // on this.
        String datacenterMoId = "";

        if (log.isDebugEnabled()) {
            log.debug("Getting datacenter for " + mor.getType() + " with MoId "
                    + mor.getValue());
        }

        MoType desiredMoType = MoType.DATACENTER;
        String TRAVERSE_PARENT = "traverseParent";

        // This will specify what property we want to retrieve.
        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setAll(false); // we only want the "name" field
        propertySpec.getPathSet().add(desiredMoType.getNameProperty());
        propertySpec.setType(MoType.DATACENTER.toString()); // the name field belongs to Datacenter

        // Identify the dependency to search.
        SelectionSpec recurseSpec = new SelectionSpec();
        recurseSpec.setName(TRAVERSE_PARENT);

        TraversalSpec managedEntityToParent = new TraversalSpec();
        managedEntityToParent.setType(MoType.MANAGED_ENTITY.toString());
        // Retrieve the parent object of the ManagedEntity
        managedEntityToParent.setPath("parent");
        // Each parent reached is itself reported, so its properties can be matched against
        // propertySpec.
        managedEntityToParent.setSkip(false);
        managedEntityToParent.getSelectSet().add(recurseSpec); // define the selection rules
        // The traversal takes the same name that recurseSpec points to, so it is applied again to
        // every parent it reaches. This is what climbs the whole chain instead of stopping one
        // level up. Both names must stay equal.
        managedEntityToParent.setName(TRAVERSE_PARENT);

        final ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(mor); // This is the starting object
        // The starting object itself is not reported. Only its ancestors can appear in the
        // results.
        objectSpec.setSkip(true);
        objectSpec.getSelectSet().add(managedEntityToParent);

        final PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.getPropSet().add(propertySpec);
        spec.getObjectSet().add(objectSpec);

        ObjectContent[] filteredObjects = callVcMethod(
                new IVcMethodCall<ObjectContent[]>() {
                    @Override
                    public ObjectContent[] invoke() throws Exception {
                        return retrieveProperties(Arrays.asList(spec));
                    }
                },
                new VcOperationContext(
                        VcOperationContext.VcOperation.RetrieveProperties, mor));

        String errorMsg = String.format(
                "Unable to find datacenter for %s with MoId %s.", mor.getType(),
                mor.getValue());

        // An empty result means no ancestor matched the property spec, for example when the entity
        // has no Datacenter above it.
        if (filteredObjects == null || filteredObjects.length == 0) {
            throw new CPVcUnexpectedResultException(errorMsg,
                    vimConfig.getServiceUrl(), vimConfig.getUsername());
        }

        // The type is checked again, and the first Datacenter in result order wins.
        for (final ObjectContent filteredObj : filteredObjects) {
            final ManagedObjectReference obj = filteredObj.getObj();
            if (StringUtils.equals(obj.getType(), desiredMoType.toString())) {
                datacenterMoId = obj.getValue();
                break;
            }
        }

        // Results came back but none of them was a Datacenter.
        if (StringUtils.isEmpty(datacenterMoId)) {
            throw new CPVcUnexpectedResultException(errorMsg,
                    vimConfig.getServiceUrl(), vimConfig.getUsername());
        }

        return datacenterMoId;
    }

    public String handleSearchDsGetDcMoId(
            String datastoreMoId,
            ManagedObjectReference task) throws CPVcSubsystemException,
            CPVcException {

        // The datacenter is taken from the entity of the search task (info.entity), not looked up
        // from the datastore.
        ManagedObjectReference datacenter = getSingleProperty(
                task,
                "info.entity",
                ManagedObjectReference.class);
        return datacenter.getValue();
    }

    /**
     * Turns a datastore search result into DatastoreFile entries and always reports Success. When
     * the search found no files, the callback gets an empty list.
     */
    private void handleSearchDatastoreResult(
            String datastorePath,
            ManagedObjectReference task,
            Object result,
            VcTaskCompletionCallback vcTaskCb) throws CPVcSubsystemException,
            CPVcException {
        // Anything other than HostDatastoreBrowserSearchResults fails the assertion before any
        // cast.
        Assert.that(result instanceof HostDatastoreBrowserSearchResults,
                "Return value is not of valid type.");

        HostDatastoreBrowserSearchResults searchResult =
                (HostDatastoreBrowserSearchResults) result;
        List<VcType.DatastoreFile> fileList = new ArrayList<VcType.DatastoreFile>();
        if (searchResult.getFile() != null) {
            VcType.Datastore datastore = new VcType.Datastore(searchResult.getDatastore()
                    .getValue(), this);
            // One datacenter lookup per result, shared by every file entry, and done only when
            // there are files.
            String dcMoId = handleSearchDsGetDcMoId(datastore.getMoId(), task);
            for (FileInfo fileInfo : searchResult.getFile()) {
                String fileName = String.format("%s%S%s", datastorePath, "/", fileInfo.getPath());
                // FolderFileInfo entries become Directory. Every other FileInfo subtype is treated
                // as a plain File.
                VcType.FileType fileType =
                        (fileInfo instanceof FolderFileInfo) ? VcType.FileType.Directory
                                : VcType.FileType.File;
                fileList.add(new VcType.DatastoreFile(dcMoId, datastore, fileName,
                        fileType));
            }
        }

        vcTaskCb.invoke(VcTaskStatus.Success, fileList);
    }

    @Override
    @Deprecated
    public void createClone(
            final String vmName,
            final String vmMoId,
            final String snapshotMoId,
            final String folderMoId,
            final String datastoreMoId,
            final String resourcePoolMoId,
            final String hostMoId,
            final boolean isSparse,
            final VirtualDisk.RelocateDiskMoveOptions diskMoveOptions,
            final VcTaskCompletionCallback vcTaskCb) {
        // Validation runs first, so empty required ids throw CPInternalErrorException before any
        // MoRef is built.
        createCloneVerifyInputParameters(
                vmName,
                vmMoId,
                snapshotMoId,
                folderMoId,
                datastoreMoId,
                resourcePoolMoId,
                hostMoId,
                isSparse,
                vcTaskCb,
                false);

        final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
        final ManagedObjectReference folderMor = MoType.FOLDER.getMoRef(folderMoId);
        final ManagedObjectReference dsMoRef;
        // Empty optional ids become null, which leaves datastore, pool and host unset in the
        // relocate spec.
        if (!StringUtils.isEmpty(datastoreMoId)) {
            dsMoRef = MoType.DATASTORE.getMoRef(datastoreMoId);
        } else {
            dsMoRef = null;
        }
        final ManagedObjectReference resourcePoolMoRef;
        if (!StringUtils.isEmpty(resourcePoolMoId)) {
            resourcePoolMoRef = MoType.RESOURCE_POOL.getMoRef(resourcePoolMoId);
        } else {
            resourcePoolMoRef = null;
        }
        final ManagedObjectReference hostMoRef;
        if (!StringUtils.isEmpty(hostMoId)) {
            hostMoRef = MoType.HOST.getMoRef(hostMoId);
        } else {
            hostMoRef = null;
        }

        final VirtualMachineRelocateSpec relocateSpec =
                constructVmRelocateSpecWithNoDiskLocator(
                        resourcePoolMoRef,
                        hostMoRef,
                        dsMoRef,
                        isSparse,
                        diskMoveOptions);

        // A CPVcException from submitting the clone task is logged and not rethrown to the caller.
        try {
            createCloneInvokeVcCloneTask(
                    relocateSpec,
                    null,
                    snapshotMoId,
                    vmMor,
                    folderMor,
                    vmName,
                    vcTaskCb,
                    null,
                    false);
        } catch (CPVcException e) {
            log.error("Create clone failed: " + e.getMessage());
        }
    }

    /**
     * Requires vmName, vmMoId, folderMoId and a callback. A snapshot is also required unless the
     * clone is template based. Datastore, resource pool and host are optional and only logged,
     * shown as "(unset)" when empty.
     */
    protected void createCloneVerifyInputParameters(
            String vmName,
            String vmMoId,
            String snapshotMoId,
            String folderMoId,
            String datastoreMoId,
            String resourcePoolMoId,
            String hostMoId,
            boolean isThinProvisioned,
            VcTaskCompletionCallback vcTaskCb,
            boolean isTemplateBasedFC) {
        if (StringUtils.isEmpty(vmName)) {
            throw new CPInternalErrorException(
                    "Unexpected vm name value for CreateClone: empty");
        }
        if (StringUtils.isEmpty(vmMoId)) {
            throw new CPInternalErrorException(
                    "Unexpected vm mo-id value for CreateClone: empty");
        }
        // Template-based clones take no snapshot. Every other clone must name one.
        if (!isTemplateBasedFC && StringUtils.isEmpty(snapshotMoId)) {
            throw new CPInternalErrorException(
                    "Unexpected snapshot mo-id value for CreateClone: empty");
        }
        if (StringUtils.isEmpty(folderMoId)) {
            throw new CPInternalErrorException(
                    "Unexpected folder mo-id value for CreateClone: empty");
        }
        if (vcTaskCb == null) {
            throw new CPInternalErrorException(
                    "Unexpected callback value for CreateClone: null");
        }

        log.debug("Creating clone with vm name " +
                vmName + " from vm " + vmMoId + "and snapshot " + snapshotMoId +
                " in folder " + folderMoId + " and thinProvisioned " +
                isThinProvisioned);
        log.debug("Clone will be created in datastore " +
                ((StringUtils.isEmpty(datastoreMoId)) ? "(unset)" : datastoreMoId) +
                ", resourcePool " +
                ((StringUtils.isEmpty(resourcePoolMoId)) ? "(unset)" : resourcePoolMoId) +
                ", host " + ((StringUtils.isEmpty(hostMoId)) ? "(unset)" : hostMoId));
    }

    protected VirtualMachineRelocateSpec constructVmRelocateSpecWithNoDiskLocator(
            ManagedObjectReference resourcePoolMoRef,
            ManagedObjectReference hostMoRef,
            ManagedObjectReference datastoreMoRef,
            boolean isSparse,
            VirtualDisk.RelocateDiskMoveOptions diskMoveOptions) {
        // Set up the relocation spec object.
        // destination can be on a different host, resource pool and/or
        // datastore.
        VirtualMachineRelocateSpec relocateSpec =
                new VirtualMachineRelocateSpec();
        assignVmRelocateSpecCommonProperties(
                relocateSpec,
                resourcePoolMoRef,
                hostMoRef,
                datastoreMoRef);

        // Use the sparse disk format when requested.
        if (isSparse == true) {
            // Without isSparse the transform is left unset.
            relocateSpec.setTransform(VirtualMachineRelocateTransformation.SPARSE);
        }

        // diskMoveOptions must be non-null. Its toString() is the value passed as the disk move
        // type.
        relocateSpec.setDiskMoveType(diskMoveOptions.toString());

        return relocateSpec;
    }

    protected void assignVmRelocateSpecCommonProperties(
            VirtualMachineRelocateSpec relocateSpec,
            ManagedObjectReference resourcePoolMoRef,
            ManagedObjectReference hostMoRef,
            ManagedObjectReference datastoreMoRef) {
        relocateSpec.setPool(resourcePoolMoRef);
        relocateSpec.setHost(hostMoRef);
        relocateSpec.setDatastore(datastoreMoRef);
    }

    protected void createCloneInvokeVcCloneTask(
            final VirtualMachineRelocateSpec relocateSpec,
            final VirtualMachineConfigSpec configSpec,
            String snapshotMoId,
            final ManagedObjectReference vmMor,
            final ManagedObjectReference folderMor,
            final String vmName,
            final VcTaskCompletionCallback vcTaskCb,
            final CustomizationSpec customizationSpec,
            final boolean isTemplateBasedFC) throws CPVcException {
        final VirtualMachineCloneSpec spec =
                new VirtualMachineCloneSpec();
        spec.setCustomization(customizationSpec);
        // The clone is created powered off and as a regular VM, not a template.
        spec.setPowerOn(false);
        spec.setTemplate(false);
        spec.setLocation(relocateSpec);
        // The following call will able to override some settings
        spec.setConfig(configSpec);

        // A full clone is reported when the first disk locator disallows sharing.
        boolean isFullClone = false;

        // Only the first disk locator decides the operation type. With no locators the operation
        // is recorded as CloneLinkedVm. For example, a first locator of
        // moveAllDiskBackingsAndDisallowSharing gives CloneFullVm.
        VirtualMachineRelocateSpecDiskLocator[] diskLocator = relocateSpec
                .getDisk()
                .toArray(new VirtualMachineRelocateSpecDiskLocator[0]);

        if (diskLocator != null && diskLocator.length > 0) {
            isFullClone = VirtualDisk.RelocateDiskMoveOptions.
                    moveAllDiskBackingsAndDisallowSharing.name()
                    .equals(diskLocator[0].getDiskMoveType());
        }

        // For template-based clones no snapshot is set on the spec, and snapshotMoId may be empty.
        if (!isTemplateBasedFC) {
            spec.setSnapshot(MoType.SNAPSHOT.getMoRef(snapshotMoId));
        }

        callVcMethodAsync(
                new IVcMethodCall<ManagedObjectReference>() {
                    @Override
                    public ManagedObjectReference invoke() throws Exception {
                        return getService()
                                .cloneVMTask(
                                        vmMor,
                                        folderMor,
                                        vmName,
                                        spec);
                    }
                },
                vcTaskCb,
                true,
                new VcOperationContext(
                        isFullClone ? VcOperationContext.VcOperation.CloneFullVm
                                : VcOperationContext.VcOperation.CloneLinkedVm,
                        vmMor));
    }

    @Override
    @Deprecated
    public void createClone50(
            String vmName,
            String vmMoId,
            String snapshotMoId,
            String folderMoId,
            String datastoreMoId,
            String resourcePoolMoId,
            String hostMoId,
            boolean isSparse,
            VirtualDisk.RelocateDiskMoveOptions diskMoveOptions,
            VirtualDisk.DeltaDiskFormat deltaDiskFormat,
            int grainSizeKb,
            VcTaskCompletionCallback vcTaskCb) {
    }

    /**
     * Same checks as createClone, plus storage profiles, config overrides, device changes and an
     * optional customization spec. Throws CPVcException when a named customization spec cannot be
     * read, and in that case no clone task is submitted.
     */
    @Override
    public void createClone55(
            String vmName,
            String vmMoId,
            String snapshotMoId,
            String folderMoId,
            String datastoreMoId,
            String resourcePoolMoId,
            String hostMoId,
            boolean isThinProvisioned,
            VirtualDisk.RelocateDiskMoveOptions diskMoveOptions,
            VirtualDisk.DeltaDiskFormat deltaDiskFormat,
            int grainSizeKb,
            String configProfileId,
            String diskProfileId,
            List<OptionValue> extraConfigs,
            Integer orideNumCpu,
            Integer orideRamInMB,
            Integer orideCoresPerSocket,
            VcTaskCompletionCallback vcTaskCb,
            List<VirtualDeviceConfigSpec> deviceSpecs,
            String customizationSpecName,
            boolean isTemplateBasedFC) throws CPVcSubsystemException,
            CPVcException {
        createCloneVerifyInputParameters(
                vmName,
                vmMoId,
                snapshotMoId,
                folderMoId,
                datastoreMoId,
                resourcePoolMoId,
                hostMoId,
                isThinProvisioned,
                vcTaskCb,
                isTemplateBasedFC);

        log.debug("CreateClone55: profile id for vm config files: " +
                configProfileId + ", vm disks: " + diskProfileId);

        final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
        final ManagedObjectReference folderMor = MoType.FOLDER.getMoRef(folderMoId);
        final ManagedObjectReference dsMoRef;
        if (!StringUtils.isEmpty(datastoreMoId)) {
            dsMoRef = MoType.DATASTORE.getMoRef(datastoreMoId);
        } else {
            dsMoRef = null;
        }
        final ManagedObjectReference resourcePoolMoRef;
        if (!StringUtils.isEmpty(resourcePoolMoId)) {
            resourcePoolMoRef = MoType.RESOURCE_POOL.getMoRef(resourcePoolMoId);
        } else {
            resourcePoolMoRef = null;
        }
        final ManagedObjectReference hostMoRef;
        if (!StringUtils.isEmpty(hostMoId)) {
            hostMoRef = MoType.HOST.getMoRef(hostMoId);
        } else {
            hostMoRef = null;
        }

        List<VirtualMachineProfileSpec> configProfileSpecs =
                VcUtil.constructProfileSpecs(configProfileId);

        List<VirtualMachineProfileSpec> diskProfileSpecs =
                VcUtil.constructProfileSpecs(diskProfileId);

        final VirtualMachineRelocateSpec relocateSpec =
                constructVmRelocateSpecWithDiskLocator(
                        vmName,
                        vmMoId,
                        resourcePoolMoRef,
                        hostMoRef,
                        dsMoRef,
                        snapshotMoId,
                        isThinProvisioned,
                        diskMoveOptions,
                        deltaDiskFormat,
                        grainSizeKb,
                        isTemplateBasedFC);

        // Config file profiles go on the spec, disk profiles on each disk locator.
        relocateSpec.getProfile().addAll(configProfileSpecs);

        for (VirtualMachineRelocateSpecDiskLocator diskLocator : relocateSpec
                .getDisk()) {
            // Cleared first so each disk carries exactly the disk profile specs, replacing
            // whatever the locator builder put there.
            diskLocator.getProfile().clear();
            diskLocator.getProfile().addAll(diskProfileSpecs);
        }

        final VirtualMachineConfigSpec configSpec;
        // configSpec stays null unless a CPU count, a RAM size or extra config is given, and a
        // null config leaves the clone's configuration as cloned. A cores-per-socket value on its
        // own therefore has no effect.
        if (orideNumCpu != null || orideRamInMB != null || (extraConfigs != null && !extraConfigs.isEmpty())) {
            configSpec = new VirtualMachineConfigSpec();

            if (extraConfigs != null && !extraConfigs.isEmpty()) {
                configSpec.getExtraConfig().addAll(extraConfigs);
            }

            // A zero or negative CPU count is ignored and leaves numCPUs unset.
            if (orideNumCpu != null && orideNumCpu > 0) {
                configSpec.setNumCPUs(orideNumCpu);
                if (log.isDebugEnabled()) {
                    log.debug("Number of vCPU on the clone will be: "
                            + orideNumCpu);
                }
            }

            // Same rule for cores per socket: only positive values are applied.
            if (orideCoresPerSocket != null && orideCoresPerSocket> 0) {
                configSpec.setNumCoresPerSocket(orideCoresPerSocket);
                if (log.isDebugEnabled()) {
                    log.debug("Number of cores per socket on the clone will be: "
                            + orideCoresPerSocket);
                }
            }

            // RAM is given in MB as an Integer and widened to long for setMemoryMB. For example,
            // 4096 becomes 4096L.
            if (orideRamInMB != null && orideRamInMB > 0) {
                configSpec.setMemoryMB(orideRamInMB.longValue());
                if (log.isDebugEnabled()) {
                    log.debug("Memory in MB on the clone will be: "
                            + orideRamInMB);
                }
            }

            // print clone and replica uuid if available
            if(log.isTraceEnabled() && !configSpec.getExtraConfig().isEmpty()) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("The cloneUUID values are");
                for(OptionValue ov : configSpec.getExtraConfig()) {
                    if (ov.getKey() == VcConstants.ExtraConfigKey.CP_CLONE_UUID.toString() ||
                            ov.getKey() == VcConstants.ExtraConfigKey.CP_REPLICA_UUID.toString() ) {
                        buffer.append(", ");
                        buffer.append(ov.getKey());
                        buffer.append("=");
                        buffer.append(ov.getValue());
                    }
                }
                log.trace(buffer.toString());
            }
        } else {
            configSpec = null;
        }

        // Device changes are appended to the relocate spec, not to configSpec, so they apply even
        // when configSpec is null.
        if (!CollectionUtils.isEmpty(deviceSpecs)) {
            relocateSpec.getDeviceChange().addAll(deviceSpecs);
        }

        CustomizationSpec customizationSpec = null;
        // A blank name means no customization. A named spec that throws or comes back null aborts
        // the clone with CPVcException, carrying the cause message when there is one.
        if (StringUtils.isNotBlank(customizationSpecName)) {
            String errMsg = null;
            try {
                customizationSpec = getVMCustomizationSpec(customizationSpecName);
            } catch (Exception e) {
                errMsg = "Unable to read customization spec for sysprep: "
                        + e.getMessage();
            }
            if (customizationSpec == null) {
                if (errMsg  == null) {
                    errMsg = "Unable to read customization spec for sysprep";
                }
                log.error(errMsg);
                throw new CPVcException(errMsg,
                        vimConfig.getServiceUrl(),
                        vimConfig.getUsername());
            }
        }

        createCloneInvokeVcCloneTask(
                relocateSpec,
                configSpec,
                snapshotMoId,
                vmMor,
                folderMor,
                vmName,
                vcTaskCb,
                customizationSpec,
                isTemplateBasedFC);
    }
}
