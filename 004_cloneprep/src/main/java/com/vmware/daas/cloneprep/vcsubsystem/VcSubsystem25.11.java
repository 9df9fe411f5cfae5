package com.vmware.daas.cloneprep.vcsubsystem;
import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPDatacenter;
import com.vmware.daas.cloneprep.cache.CPDatastore;
import com.vmware.daas.cloneprep.cache.CPDvsPortGroup;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPResourcePool;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.cache.CacheManager;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPInvalidParameterException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.service.ComputePolicy;
import com.vmware.daas.cloneprep.vapisubsystem.IVapiSubsystem;
import com.vmware.daas.cloneprep.vapisubsystem.VapiSubsystemFactory;
import com.vmware.daas.vcsubsystem.VcSubsystemLifecycle;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vim25hic.ArrayOfString;
import com.vmware.vim25hic.ClusterConfigInfo;
import com.vmware.vim25hic.ClusterConfigSpecEx;
import com.vmware.vim25hic.DistributedVirtualSwitchPortCriteria;
import com.vmware.vim25hic.GuestInfo;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.NamePasswordAuthentication;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualMachineInstantCloneSpec;
import com.vmware.vim25hic.VirtualMachineRelocateSpec;
import com.vmware.vim25hic.VirtualMachineToolsRunningStatus;
import com.vmware.vim25hic.VirtualMachineToolsVersionStatus;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.xml.ws.WebServiceException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * vCenter subsystem whose inventory reads mostly go through the CacheManager, while live
 * properties and tasks go to the vCenter service.
 */
public class VcSubsystem25 extends VcSubsystemLifecycle implements
        IVcSubsystem {

    /**
     * A single vCenter call wrapped so it can be handed to callVcMethodAsync; invoke may throw any
     * exception.
     */
    public interface IVcMethodCall<T> {
        T invoke() throws Exception;
    }

    private static final CPLogger log = new CPLogger(VcSubsystem25.class);
    private final CacheManager cm;

    @Override
    public void reconfigureClusterTask(String clusterMoid,
            final ClusterConfigSpecEx spec, VcTaskCompletionCallback vcTaskCb) {

        try {
            // Exceptions raised while building the reference or submitting the call are caught
            // here and logged only at debug level, so the caller gets no exception from this
            // method.
            final ManagedObjectReference clusterMor = MoType.CLUSTER_COMPUTE_RESOURCE
                    .getMoRef(clusterMoid);

            callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
                @Override
                public ManagedObjectReference invoke() throws Exception {
                    // The true argument is the modify flag of the vSphere reconfigure call, so the
                    // spec is applied as changes to the existing cluster configuration instead of
                    // replacing it.
                    return getService().reconfigureComputeResourceTask(
                            clusterMor, spec, true);
                }
            },
                    vcTaskCb,
                    true,
                    new VcOperationContext(VcOperationContext.VcOperation.ReconfigureCluster,
                            clusterMor));
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Error reconfiguring the cluster " + clusterMoid, e);
            }
        }
    }

    @Override
    public int getFreePortCount(String dvsMoid, String portGroupKey)
            throws CPVcConnectionException, RuntimeFaultFaultMsg,
            WebServiceException {
        Assert.notNullOrEmpty(dvsMoid, "Dvs Moid cannot be null");
        Assert.notNullOrEmpty(portGroupKey, "portGroupKey cannot be null");

        ManagedObjectReference dvs = MoType.DVS.getMoRef(dvsMoid);

        // The filter matches only ports inside the given port group that are not connected, not
        // active and not uplinks.
        DistributedVirtualSwitchPortCriteria filter = new DistributedVirtualSwitchPortCriteria();
        filter.setConnected(false);
        filter.setActive(false);
        filter.setUplinkPort(false);
        filter.setScope(dvs);
        filter.setInside(true);
        filter.getPortgroupKey().add(portGroupKey);

        List<String> freePorts = getService().fetchDVPortKeys(dvs, filter);

        // A null key list from the server counts as zero free ports.
        return freePorts == null ? 0 : freePorts.size();
    }

    @Override
    public String[] getDisabledMethodsByMoid(MoType type, String moId,
            boolean isForNewVm) throws CPVcSubsystemException, CPVcException,
            CPInvalidParameterException {
        Assert.notNull(type,
                "Type cannot be null for updating disabled methods cache.");
        Assert.that(StringUtils.isNotEmpty(moId), "Moid cannot be null.",
                new Object[0]);
        String[] alreadyDisabled = null;

        if (type == MoType.FOLDER) {
            CPFolder folder = getFolderByMoid(moId);
            alreadyDisabled = folder.getDisabledMethod();
        } else if (type == MoType.VIRTUAL_MACHINE) {
            // For a new VM the property is read straight from vCenter instead of from the cached
            // VM object.
            if (isForNewVm) {
                ArrayOfString disabled = getSingleProperty(moId, type,
                        "disabledMethod", ArrayOfString.class);

                // A missing property yields null rather than an empty array.
                alreadyDisabled = disabled == null ? null : disabled.getString()
                        .toArray(new String[] {});
            } else {
                CPVirtualMachine vm = getVirtualMachineByMoid(moId);
                alreadyDisabled = vm.getDisabledMethod();

            }
        } else {
            // Only folders and virtual machines are accepted; any other type is rejected as a
            // validation failure.
            throw new CPInvalidParameterException("Invalid type: "
                    + type.toString() + "only support get disabled methods for type: " +
                    MoType.FOLDER.toString() + " " + MoType.VIRTUAL_MACHINE.toString(),
                    CPInvalidParameterException.Reason.ValidationFailure);
        }
        return alreadyDisabled;

    }

    @Override
    public void updateDisabledMethodsInCache(MoType type, String moid, String[] disableMethods) {
        Assert.notNull(type, "Type cannot be null for updating disabled methods cache.");
        Assert.that(StringUtils.isNotEmpty(moid),
                "Vm moid cannot be null for updating disabled methods cache.",
                new Object[0]);
        if (log.isDebugEnabled()) {
            log.debug("Updating cache for " + type + " moid = " + moid +
                    " with diabled methods: " + Arrays.toString(disableMethods));
        }
        cm.updateDisabledMethods(type, moid, disableMethods);
    }

    @Override
    public void updateVmDebugStateInCache(String vmMoid, String debugState) {
        Assert.that(StringUtils.isNotEmpty(vmMoid),
                "Vm moid cannot be null for updating debug state cache.",
                new Object[0]);
        Assert.that(StringUtils.isNotEmpty(debugState),
                "Debug state cannot be null for updating debug state cache.",
                new Object[0]);
        if (log.isDebugEnabled()) {
            log.debug("Updating debug state for vm: " + vmMoid +
                    " with debug state: " + debugState);
        }
        cm.updateDebugState(vmMoid, debugState);
    }


    /**
     * Returns the version held by the cache, without a round trip to vCenter.
     */
    @Override
    public VcVersion getVcVersion() {
        return cm.getVcVersion();
    }

    /**
     * Reads the about info from vCenter on each call and extracts the version from it.
     */
    @Override
    public VcVersion getVcVersionRealtime() throws CPVcConnectionException,
            CPInternalErrorException {
        ensureCacheInitialized();
        return cm.extractVcVersion(getAbout());
    }


    @Override
    public CPFolder getInventoryRoot() throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        // The root folder reference comes from the service, but the folder object itself is looked
        // up in the cache by its moid.
        ManagedObjectReference rootMor = getRoot();
        Assert.notNull(rootMor, "Failed to retrieve vSphere Inventory Root");

        // Get vCenter root folder
        return getFolderByMoid(rootMor.getValue());
    }

    @Override
    public CPDatacenter getDatacenterByMoid(String dcMoid)
            throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getDcStore().getDatacenter(dcMoid);
    }

    @Override
    public List<CPResourcePool> getResourcePoolsByDatacenter(String dcMoid)
            throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getRpStore().getResourcePoolsInDatacenter(dcMoid);
    }


    @Override
    public List<CPDatastore> getDatastores() throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getDSStore().getAllDatastores();
    }

    @Override
    public List<CPDatastore> getDatastoresInCluster(String clusterMoid) throws CPVcSubsystemException,
            CPVcException {
        ensureCacheInitialized();
        // Fails the assertion when the cluster moid is not in the compute resource cache.
        CPComputeResource cluster = cm.getCRStore().getComputeResource(clusterMoid);
        Assert.notNull(cluster, "Cluster cannot be found.");
        ArrayList<CPDatastore> datastores = new ArrayList<CPDatastore>();
        Set<String> datastoreMoids = cluster.getDatastores();
        // A cluster with no datastore set gives an empty list.
        if (datastoreMoids != null) {
            for (String dsMoid : datastoreMoids) {
                datastores.add(cm.getDSStore().getDatastore(dsMoid));
            }
        }
        return datastores;
    }


    @Override
    public List<CPDatastore> getDatastoresByMoids(Set<String> datastoreMoids) throws CPVcSubsystemException,
            CPVcException {
        ArrayList<CPDatastore> datastores = new ArrayList<CPDatastore>();

        // A null set gives an empty list.
        if (datastoreMoids != null) {
            for (String dsMoid : datastoreMoids) {
                datastores.add(cm.getDSStore().getDatastore(dsMoid));
            }
        }
        return datastores;
    }

    @Override
    public List<CPDatastore> getDatastoresByDatacenter(String dcMoid)
            throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getDSStore().getDatastoresByDatacenter(dcMoid);
    }

    @Override
    public List<CPComputeResource> getClustersInDatacenter(String dcMoid)
            throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getCRStore().getClustersInDatacenter(dcMoid);
    }

    @Override
    public List<CPDvsPortGroup> getDvsPortGroupsByDatacenter(String dcMoid)
            throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getDvsPortGroupStore().getDvsPortGroupByDatacenter(dcMoid);
    }


    @Override
    public CPResourcePool getResourcePoolByMoid(String rpMoid) throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getRpStore().getResourcePool(rpMoid);
    }

    @Override
    public CPComputeResource getComputeResourceByMoid(String crMoid) throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getCRStore().getComputeResource(crMoid);
    }

    @Override
    public boolean isVmFrozen(String vmMoId) throws CPVcSubsystemException, CPVcException {
        if (StringUtils.isEmpty(vmMoId)) {
            throw new CPInternalErrorException(
                    "Unexpected vm mo-id value for isVmFrozen: empty");
        }

        if (log.isDebugEnabled()) {
            log.debug("Checking instant clone fronzen for vm " + vmMoId);
        }

        // A CPVcUnexpectedResultException from the property lookup makes the VM count as not
        // frozen.
        Boolean isFrozen = null;
        try {
            isFrozen = getSingleProperty(vmMoId, MoType.VIRTUAL_MACHINE,
                    "runtime.instantCloneFrozen", Boolean.class);
            // The value comes from the runtime.instantCloneFrozen property of the VM.
            return isFrozen.booleanValue();
        } catch (CPVcUnexpectedResultException ex) {
            if (log.isDebugEnabled()) {
                log.debug(ex.getMessage() + ". Returning false");
            }
            return false;
        }
    }

    @Override
    public void createInstantClone(final String vmName, final String vmMoId,
            String folderMoId, String datastoreMoId, String rpMoid,
            final List<OptionValue> extraConfigs,
            final List<VirtualDeviceConfigSpec> devices,
            final String biosUuid, VcTaskCompletionCallback vcTaskCb) {

        // These checks throw right away, before any task starts, so the callback is never invoked
        // for bad input.
        if (StringUtils.isEmpty(vmName)) {
            throw new CPInternalErrorException(
                    "Unexpected vm name value for createInstantClone: empty");
        }
        if (StringUtils.isEmpty(vmMoId)) {
            throw new CPInternalErrorException(
                    "Unexpected vm mo-id value for createInstantClone: empty");
        }
        if (StringUtils.isEmpty(folderMoId)) {
            throw new CPInternalErrorException(
                    "Unexpected folder mo-id value for createInstantClone: empty");
        }
        if (vcTaskCb == null) {
            throw new CPInternalErrorException(
                    "Unexpected callback value for createInstantClone: null");
        }

        if (log.isDebugEnabled()) {
            log.debug("CreateInstantClone: source vm moid: " + vmMoId +
                    ", child vm name: " + vmName);
        }

        final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
        final ManagedObjectReference folderMor = MoType.FOLDER.getMoRef(folderMoId);

        // Datastore and resource pool are optional; an empty moid leaves the relocate spec field
        // null.
        ManagedObjectReference dsMoRef = null;
        if (!StringUtils.isEmpty(datastoreMoId)) {
            dsMoRef = MoType.DATASTORE.getMoRef(datastoreMoId);
        }

        ManagedObjectReference rpMoRef = null;
        if (!StringUtils.isEmpty(rpMoid)) {
            rpMoRef = MoType.RESOURCE_POOL.getMoRef(rpMoid);
        }

        final VirtualMachineInstantCloneSpec icSpec = new VirtualMachineInstantCloneSpec();
        // The BIOS UUID is set only when given; with null the spec leaves the field unset.
        if (biosUuid != null) {
            icSpec.setBiosUuid(biosUuid);
        }
        icSpec.setName(vmName);
        VirtualMachineRelocateSpec relocateSpec = new VirtualMachineRelocateSpec();

        relocateSpec.setDatastore(dsMoRef);
        relocateSpec.setFolder(folderMor);
        relocateSpec.setPool(rpMoRef);

        // Device changes are added only when the list is non-empty.
        if ((devices != null) && !devices.isEmpty()) {
            relocateSpec.getDeviceChange().addAll(devices);
        }
        icSpec.setLocation(relocateSpec);

        // Pass the extra config options on to the clone
        icSpec.getConfig().addAll(extraConfigs);

        callVcMethodAsync(
                new IVcMethodCall<ManagedObjectReference>() {
                    @Override
                    public ManagedObjectReference invoke() throws Exception {
                        return getService().instantCloneTask(vmMor, icSpec);
                    }
                },
                vcTaskCb,
                true,
                new VcOperationContext(VcOperationContext.VcOperation.CreateForkVm, vmMor));
    }

    @Override
    public ClusterConfigInfo getClusterConfigInfo(String clusterMoid)
            throws CPVcSubsystemException, CPVcException {
        ManagedObjectReference clusterMor = MoType.CLUSTER_COMPUTE_RESOURCE.getMoRef(clusterMoid);
        // The configuration property is read live from vCenter, not from the cache.
        ClusterConfigInfo clusterConfigInfo = getSingleProperty(clusterMor,
                "configuration", ClusterConfigInfo.class);

        return clusterConfigInfo;
    }

    /**
     * isTaskSuccess is passed on so the cache can settle the vGPU slots for both outcomes of the
     * power-on task.
     */
    @Override
    public void commitVGpuSlotsForPowerOn(String hostMoid, String vmMoid,
            String profileId, boolean isTaskSuccess) {
        ensureCacheInitialized();
        cm.commitVGpuSlotsForPowerOn(hostMoid, vmMoid, profileId, isTaskSuccess);
    }

    @Override
    public void commitVGpuSlotsForPowerOff(String hostMoid, String vmMoid,
            String profileId) {
        ensureCacheInitialized();
        cm.commitVGpuSlotsForPowerOff(hostMoid, vmMoid, profileId);
    }

    @Override
    public void updateEnteringMaintenaceModeStatus(String hostMoid, boolean isEntering, boolean updateInMaintenace) {
        ensureCacheInitialized();
        cm.updateEnteringMaintenaceModeStatus(hostMoid, isEntering, updateInMaintenace);
    }

    @Override
    public Set<CPComputeResource> getAllClusterComputeResources() {
        ensureCacheInitialized();
        return cm.getAllClusterComputeResources();
    }

    @Override
    public Set<CPResourcePool> getAllResourcePoolsInCluster(String clusterMoid) {
        ensureCacheInitialized();
        return cm.getAllResourcePoolsInCluster(clusterMoid);
    }

    /**
     * Feature set and compute policies live on the shared VimClientConfig, so changes here are
     * seen by everything holding that config.
     */
    @Override
    public BigInteger getFeatureSet() {
        return vimConfig.getFeatureSet();
    }

    @Override
    public void setFeatureSet(BigInteger featureSet) {
        vimConfig.setFeatureSet(featureSet);
    }

    @Override
    public VimClientConfig getVcConfig() {
        return vimConfig;
    }

    @Override
    public void setComputePolicies(Set<ComputePolicy> computePolicies) {
        vimConfig.setComputePolicies(computePolicies);
    }

    @Override
    public Set<ComputePolicy> getComputePolicies() {
        return vimConfig.getComputePolicies();
    }

    /**
     *
     * Returns all datacenter cached in instant clone subsystem.
     *
     * @return list of CPDatacenter.
     */
    @Override
    public List<CPDatacenter> getAllDatacenters()
            throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        log.debug("Getting all datacenter object for VC {}",
                new Object[] {getServiceUrl()});
        return cm.getDcStore().getAllDatacenters();
    }

    /**
     * Returns all virtual machimes flagged as master virtual machines
     *
     * @throws CPVcException
     * @throws CPVapiException
     * @throws CPVcSubsystemException
     */
    @Override
    public Set<CPVirtualMachine> getAllMasterVirtualMachines(
            Set<String> tagNames)
                    throws CPVcSubsystemException, CPVcException,
                    CPVapiException {

        // With tag names, candidates come from the vAPI tag lookup; without them, from every VM in
        // the cache. Both paths are then reduced to master VMs.
        Set<CPVirtualMachine> vms = new HashSet<CPVirtualMachine>();
        if (tagNames != null && !tagNames.isEmpty()) {
            vms = getAllVirtualMachinesWithTags(tagNames);
        } else {
            ensureCacheInitialized();
            vms = cm.getVmStore().getAllVirtualMachines();
        }

        return cm.getVmStore().getAllMasterVMs(vms);
    }


    /**
     * Return the CacheManager object if it exists
     */
    @Override
    public CacheManager getCacheManager() {
        return cm;
    }

    @Override
    public Set<CPVirtualMachine> getVirtualMachinesForTemplate(
            String templateId) throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getVmStore().getAllVirtualMachinesForTemplate(
                templateId);
    }


    @Override
    public Set<CPVirtualMachine> getAllVirtualMachinesWithTags(
            Set<String> tagNames)
                    throws CPVcSubsystemException, CPVcException,
                    CPVapiException {
        Set<CPVirtualMachine> vms = new HashSet<CPVirtualMachine>();
        // The vAPI subsystem is chosen by this subsystem's VimClientConfig.
        IVapiSubsystem vapiSub = VapiSubsystemFactory.getInstance()
                .getVapiSubsystem(getVcConfig());

        // With null or empty tag names the result is an empty set, though the vAPI subsystem is
        // still fetched first.
        if (tagNames != null && !tagNames.isEmpty()) {
            Set<String> taggedVmMoids = vapiSub.getVmMoidsByTagNames(tagNames);
            // Only the tagged moids are resolved against the VM cache.
            vms = cm.getVmStore().getVMsWithExtPropByMoids(taggedVmMoids);
        }

        return vms;
    }

    @Override
    public String getVMwareToolsVersionStatus2(String vmMoId)
            throws CPVcSubsystemException, CPVcException {
        ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

        // Only "guest" is requested, so the first property in the set is the guest info.
        ObjectContent vmGuest = getObjectContent(vmMor, new String[] {
                "guest"
        });

        // Returns null when the guest property or its value is missing; callers treat null as
        // unknown status.
        if (CollectionUtils.isEmpty(vmGuest.getPropSet())) {
            log.error("Prop set not found for {}", new Object[] {vmMoId});
            return null;
        }
        GuestInfo vmGuestInfo = (GuestInfo) vmGuest.getPropSet().get(0)
                .getVal();
        if (vmGuestInfo == null) {
            log.error("Guest info not found for {}", new Object[] {vmMoId});
            return null;
        }
        String versionStatus2 = vmGuestInfo.getToolsVersionStatus2();
        log.debug("Guest VM Tools Version Status 2 for {} : {}",
                new Object[] {vmMoId, versionStatus2});
        return versionStatus2;
    }

    @Override
    public boolean isVMwareToolsOk(String vmMoId)
            throws CPVcSubsystemException, CPVcException {
        String toolsVersion = getVMwareToolsVersionStatus2(vmMoId);
        VirtualMachineToolsVersionStatus versionEnum = null;

        // A null status, or one that maps to no enum constant, gives false rather than an
        // exception.
        if (toolsVersion == null) {
            log.error("Failed to get vmware tool version status for {}", new Object[] {vmMoId});
            return false;
        }
        try {
            // The version status string is mapped to its enum constant; the catch covers strings
            // with no matching constant.
            versionEnum = VirtualMachineToolsVersionStatus
                    .fromValue(toolsVersion);
        } catch (Exception e) {
            log.error("VirtualMachineToolsVersionStatus.fromValue failed for value {} in {}",
                    new Object[] {toolsVersion, vmMoId, e});
            return false;
        }

        // Every version status listed here counts as usable tools, including outdated and
        // unmanaged ones; any other constant falls to the default and gives false.
        switch (versionEnum) {
        case GUEST_TOOLS_CURRENT:
        case GUEST_TOOLS_SUPPORTED_OLD:
        case GUEST_TOOLS_SUPPORTED_NEW:
        case GUEST_TOOLS_NEED_UPGRADE:
        case GUEST_TOOLS_TOO_NEW:
        case GUEST_TOOLS_UNMANAGED:
            return true;
        default:
            log.error("Invalid tool version status {} for {}", new Object[] {versionEnum, vmMoId});
            return false;
        }
    }

    @Override
    public boolean isVMwareToolsRunning(String vmMoId)
            throws CPVcSubsystemException, CPVcException {
        // The comparison ignores case, and a null running status never matches, so it gives false.
        if (StringUtils.equalsIgnoreCase(getVMwareToolsRunningStatus(vmMoId),
                VirtualMachineToolsRunningStatus.GUEST_TOOLS_RUNNING.value())) {
            return true;
        }
        return false;
    }



    /**
     * Reads the guest property the same way as getVMwareToolsVersionStatus2, returning null when
     * the guest property or its value is missing.
     */
    private String getVMwareToolsRunningStatus(String vmMoId)
            throws CPVcSubsystemException, CPVcException {
        ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
        ObjectContent vmGuest = getObjectContent(vmMor, new String[] {
                "guest"
        });
        if (CollectionUtils.isEmpty(vmGuest.getPropSet())) {
            log.error("Prop set not found for VM: {}", new Object[] {vmMoId});
            return null;
        }
        GuestInfo vmGuestInfo = (GuestInfo) vmGuest.getPropSet().get(0)
                .getVal();
        if (vmGuestInfo == null) {
            log.error("Guest info not found for {}", new Object[] {vmMoId});
            return null;
        }
        String runningStatus = vmGuestInfo.getToolsRunningStatus();
        log.debug("Guest VM Tools running status for {} : {}",
                new Object[] {vmMoId, runningStatus});
        return runningStatus;
    }

    /**
     * Builds a credential object only; nothing is stored on this subsystem.
     */
    @Override
    public NamePasswordAuthentication setGuestVMAuth(String guestVMUsername,
            String guestVMPassword) {
        NamePasswordAuthentication auth = new NamePasswordAuthentication();
        auth.setUsername(guestVMUsername);
        auth.setPassword(guestVMPassword);
        // Guest operations run without an interactive session.
        auth.setInteractiveSession(false);

        return auth;
    }
}
