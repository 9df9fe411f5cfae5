package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.vim25hic.MethodFault;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An interface to represent the inventory cache.
 *
 */
public interface IVcCache {
    /**
     * This method is used by the cache manager to add all the VMs in the given folder to the cache.
     *
     * @param folderMoid          The moid of the folder.
     * @param resourcePoolMoid The resource pool id.
     *
     * @return true, if the entry in the cache exists for the VM.
     */
    boolean addVmsToCacheAsync(final String folderMoid, final String resourcePoolMoid);

    /**
     * This method is used by the cache manager to add a VM to cache.
     *
     * @param vmMoid The moid of the VM object.
     * @return A representative virtual machine cache object.
     */
    CPVirtualMachine addVmsToCacheSync(String vmMoid);

    /**
     * This method retrieve all the parent VMs for the given host from the
     * inventory cache.
     *
     * @param hostMoid      The moid of the host.
     * @param datastoreMoid The moid of the datastore.
     * @return A list of the parent VMs that the host can access.
     */
    Set<String> findAllParentVmsForHost(final String hostMoid, final String datastoreMoid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method retrieves all the unused internal templates from the inventory cache.
     *
     * @param datacenterMoid The moid of the datacenter.
     * @return A list of unused internal templates.
     */
    List<String> findAllUnusedInternalTemplates(final String datacenterMoid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve all the parent VMs that are common to one or more hosts in the given cluster from the inventory cache.
     *
     * @param datastoreMoid The moid of the datastore.
     * @param hostSet       The moids of the hosts.
     * @return The list of the parent VMs.
     */
    Set<String> findAllParentVmsForHosts(final String datastoreMoid, final Set<String> hostSet)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to find the replicas that match the given internal template from the inventory cache.
     *
     * @param itMoid        The moid of the internal template.
     * @param datastoreMoid The moid of the datastore.
     * @return The list of replicas that match the internal template.
     */
    Set<String> findMatchingReplicasForIT(String itMoid, String datastoreMoid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * Get the virtual machine object matching the given clone uuid.
     *
     * @param cloneUuid The clone uuid.
     * @return The VM object.
     */
    CPVirtualMachine getVirtualMachineByCloneUUID(String cloneUuid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * Get the virtual machine object matching the given instance uuid.
     *
     * @param instanceUuid The instance uuid.
     * @return The VM object.
     */
    CPVirtualMachine getVirtualMachineByInstanceUUID(String instanceUuid)
            throws CPVcSubsystemException, CPVcException;


    /**
     * This method is used to return a list of inventory objects currently in the cache that match the type and the name parameters.
     *
     * @param datacenterMoid The moid of the datacenter.
     * @param type           The type of the object.
     * @param name           The name of the object.
     * @return A list of CPVirtualMachine objects.
     */
    List<CPVirtualMachine> getMatchingInternalVirtualMachines(final String datacenterMoid, final InternalVmType type, final String name)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve an inventory object by the moid.
     *
     * @param moid The moid of the object.
     * @return The virtual machine object.
     */
    CPVirtualMachine getVirtualMachineByMoid(String moid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve all resource pools that belong to a datacenter by the datacenter moid.
     *
     * @param moid The moid of the datacenter.
     * @return A list of the resource pools that belong to the datacenter.
     */
    List<CPResourcePool> getResourcePoolsByDatacenter(final String moid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve all compute resource objects from the cache.
     *
     * @return A set of compute resources.
     */
    Set<CPComputeResource> getAllClusterComputeResources();

    /**
     * This method is used to retrieve the list of hosts in a resource pool.
     *
     * @param resourcePoolMoid   The moid of the entity.
     * @return A list of host objects.
     */
    List<CPHost> getAllHostsInResourcePool(final String resourcePoolMoid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve the list of non-maintenance mode hosts in a resource pool.
     *
     * @param resourcePoolMoid The moid of the entity.
     * @return A list of host objects.
     */
    List<CPHost> getAllNonMaintenanceHostsInResourcePool(final String resourcePoolMoid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve the list of vms in the cache within a folder.
     *
     * @param folderMoid The moid of the folder.
     * @return A list of virtual machine objects.
     */
    List<CPVirtualMachine> getAllVirtualMachinesByFolder(final String folderMoid);

    /**
     * This method is used to retrieve all the folder objects currently available in the cache that match a given name.
     *
     * @param folderName The name of the folder.
     * @return A list of folder objects.
     */
    List<CPFolder> getAllFoldersByName(final String folderName) throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve the best link out of the links provided based on the filtering parameter.
     *
     * @param links        The list of the links from which to select the best candidate link.
     * @param hostMoid     The moid of the host.
     * @param datastoreMoid The moid of the datastore.
     * @param filter       The filter to use when selecting the best candidate.
     * @param requireGPU   Whether a host with GPU exist in the candidate hosts or not.
     * @return The best link object.
     */
    InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink getBestLink(List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> links,
                                                                              String hostMoid,
                                                                              String datastoreMoid,
                                                                              InternalVmViewGenerator.LinkFilter filter,
                                                                              boolean requireGPU
    ) throws CPException;

    /**
     * Picks one datastore link end out of dsLinks for placing the given replica in a tier
     * reachable from the given host. requireGPU matches the flag of the same name on getBestLink.
     * Unlike getBestLink, no checked exception is declared, so callers have no CPException to
     * handle here.
     */
    InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd getBestDSLinkForReplicaTiering(
        List<InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd> dsLinks,
        CPVirtualMachine replica,
        InternalVmViewGenerator.ExistingInternalVmView.HostLinkEnd host,
        String replicaHomeDiskMoid,
        boolean requireGPU);

    /**
     * This method is used to retrieve the best host that is suitable for powering on a VM.
     * Being suitable means
     * a) the VM has compatible GPU profile and
     * b) the host has enough GPU cards to fire up the VM.
     *
     * @param links        The list of the links from which to select the best candidate link.
     * @param vm           The vm to be powered on.
     * @param filter       The filter to use when selecting the best candidate.
     * @param candidate    The target friendly hosts to run the power-on.
     * @return The host to host that vm.
     */
    String getBestGPUHostForPowerOn(
        List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> links,
        CPVirtualMachine vm,
        InternalVmViewGenerator.LinkFilter filter,
        Set<String> candidate
    ) throws CPException;

    /**
     * This method is used to retrieve cluster that contains a specific resource pool.
     *
     * @param resourcePoolMoid The moid of the resource pool.
     * @return The cluster object.
     */
    CPComputeResource getClusterForResourcePool(final String resourcePoolMoid);

    /**
     * This method is used to retrieve the cluster for host if the cluster exists. Else, will return null.
     *
     * @param hostMoid The moid of the ESX host.
     * @return A CPComputeResourceCO for the host if it belongs to a cluster, null otherwise.
     */
    CPComputeResource getClusterForHost(String hostMoid);

    /**
     * This method is used to retrieve a resource pool object from the cache.
     *
     * @param moid The moid of the object.
     * @return A complete object of type CPResourcePool.
     */
    CPResourcePool getResourcePoolByMoid(String moid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve a Datacenter object from the cache.
     *
     * @param dcMoid The datacenter moid for which information is needed.
     * @return A complete object of type CPDatacenter.
     */
    CPDatacenter getDatacenterByMoid(String dcMoid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve a snapshot object from the cache.
     *
     * @param snapshotMoid The Moid of the object to be retrieved.
     * @return A complete object of type CPSnapshot.
     */
    CPSnapshot getSnapshotByMoid(String snapshotMoid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve all the networks from the cache that are within the given datacenter.
     *
     * @param datacenterMoid The moid of the datacenter.
     * @return A list of objects of type CPDvsPortGroup.
     */
    List<CPDvsPortGroup> getDvsPortGroupsByDatacenter(final String datacenterMoid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to return the best network based on the best port availability.
     *
     * @param nets A list of networks for which the best network is needed.
     * @return The best network out of the list of networks provided as input.
     */
    CPNetwork getBestNetwork(List<CPNetwork> nets);

    /**
     * This method is used to retrieve a network from the cache.
     *
     * @param moid The moid of the network.
     * @return The network object.
     */
    CPNetwork getNetworkByMoid(String moid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve a Folder object from the cache.
     *
     * @param folderMoid The moid of the folder being queried.
     * @return A complete object of type CPFolder from cache.
     */
    CPFolder getFolderByMoid(String folderMoid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve a Folder object from the Resource Pool.
     *
     * @param moid The moid of the folder being queried.
     * @return A complete object of type CPFolder from cache.
     */
    CPFolder getFolderForRPByName(final String moid, final String name)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve a Host object from the cache.
     *
     * @param hostMoid The moid of the host for which information is needed.
     * @return A complete object of type CPHost.
     */
    CPHost getHostByMoid(String hostMoid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve the list of hosts in a Compute Resource object.
     *
     * @param crCO The Compute Resource object.
     * @return A list of host objects.
     */
    List<CPHost> getAllHostsInCluster(CPComputeResource crCO) throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve the list of hosts in the cache.
     *
     * @return A list of host objects.
     */
    List<CPHost> getAllHosts() throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to find the best datastore based on the free capacity and the availability of the the datastore on the CPHost.
     *
     * @param dsList The list of the datastore.
     * @return The best datastore.
     */
    CPDatastore getBestDatastore(String[] dsList);

    /**
     * This method is used to find the best datastore based on the free capacity and the
     * availability of the the datastore on the CPHost.
     * The capacity was reserved later on in the method.
     *
     * @param dsList The list of the datastore.
     * @param vm Info about vm about to be placed/cloned
     *
     * @return The best datastore.
     */
    CPDatastore getBestDatastoreReserved(String[] dsList, CPVirtualMachine vm) throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve all the datastores of a datacenter in the cache.
     *
     * @return A list of datastore objects.
     */
    List<CPDatastore> getDatastoresByDatacenter(String datacenterMoid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve the datastore from the cache.
     *
     * @param moid The moid of the datastore.
     * @return The datastore from the cache.
     */
    CPDatastore getDatastoreByMoid(String moid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve the datastore cluster from the cache.
     *
     * @param moid The moid of the datastore cluster.
     * @return The datastore cluster from the cache.
     */
    CPDatastoreCluster getDatastoreClusterByMoid(String moid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve the distributed virtual switch from the cache.
     *
     * @param moid The moid of the distributed virtual switch.
     * @return The dvswitch object.
     */
    CPDvs getDvsByMoid(String moid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve an opaque network from the cache by its moid.
     *
     * @param moid The moid of the opaque network.
     * @return The opaque network object.
     */
    CPOpaqueNetwork getOpaqueNetworkByMoid(String moid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to retrieve an opaque network from the cache by its network id.
     *
     * @param networkId The id of the opaque network.
     * @return The opaque network object.
     */
    CPOpaqueNetwork getOpaqueNetworkByNetworkId(String networkId)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to refresh a folder object in the cache and retrieve the object from the cache.
     *
     * @param folderMoid The moid of the folder to be refreshed.
     * @return A complete folder object.
     */
    CPFolder refreshAndGetFolderByMoid(String folderMoid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is used to remove a folder object from the cache.
     *
     * @param folderMoid The moid of the folder to be removed.
     */
    void removeFolderFromCache(String folderMoid);

    /**
     * This method is used to update the network in the VM object in the cache.
     *
     * @param vmMoid      The moid of the VM object.
     * @param networkList The new list of networks primary id's for the VM.
     */
    void updateVmNetworksInCache(String vmMoid, String[] networkList);

    /**
     * This method is used to update the instance and clone uuid properties for a VM object in the cache.
     *
     * @param vmMoid       The moid of the VM object.
     * @param instanceUUID The instanceUUID string.
     * @param cloneUUID    The cloneUUID string.
     */
    void updateVmUuidsAndNameInCache(String vmMoid, String instanceUUID, String cloneUUID, String name);

    /**
     * This method is used to update a single uuid property for a VM object in the cache.
     *
     * @param vmMoid The moid of the VM object.
     * @param uuid   The uuid string.
     */
    void updateVmUuidInCache(String vmMoid, String uuid);

    /**
     * This method is used to update the cached runtime info of a VM object in the cache.
     *
     * @param vmMoid        The moid of the vm object.
     * @param rootSnapshot the pointer to the root snapshot of this vm
     */
    void updateVmRootSnapshot(String vmMoid, String rootSnapshot);

    /**
     * Reserves a VM uuid in the cache and returns a boolean result. Counterpart of
     * unreserveVmUuid, which takes the same uuid string, so each reservation should be released
     * through it with the same value.
     */
    boolean reserveVmUuid(String uuid);

    /**
     * Reserves a port on the given network in the cache and returns a boolean result. Counterpart
     * of unreservePortOnCache; both take a CPNetwork, so pass the same network object to release
     * what was reserved here.
     */
    boolean reservePortOnCache(CPNetwork ipv4Network);

    /**
     * Releases a uuid reserved through reserveVmUuid; the uuid string must match the one passed
     * there.
     */
    boolean unreserveVmUuid(String uuid);

    /**
     * Releases a port reserved through reservePortOnCache on the same CPNetwork.
     */
    boolean unreservePortOnCache(CPNetwork localNetwork);

    /**
     * Updates the cached maintenance-mode state of the host with moid targetHost. The entering
     * flag tells whether the host is going into the state or leaving it, and fullDataMigration is
     * recorded with it. No exception is declared, so failures are not reported to the caller.
     */
    void updateEnteringMaintenaceModeStatus(String targetHost, boolean fullDataMigration, boolean entering);

    /**
     * This method is used to handle a method_not_available exception if one occurs in the producer.
     *
     * @param ex The exception caught in the producer.
     */
    void handleMONF(MethodFault ex);

    /**
     * This method is used to corrected the disabledMethods section of an object in the cache.
     *
     * @param type    The type of the object.
     * @param moid    The moid of the object.
     * @param methods The corrected array of methods for the object.
     */
    void updateDisabledMethodsInCache(MoType type, String moid, String[] methods);

    /**
     * This method is used to retrieve information about the VC Version.
     *
     * @return VCVersion object.
     */
    VcVersion getVcVersion();

    /**
     * This method is to update the primary id for the vm id in the cache.
     *
     * @param vmMoid    The moid of the vm object.
     * @param primaryId The primary id to be set for the vm object.
     */
    void updatePrimeIdInCache(final String vmMoid, final String primaryId)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is to check if the internal vm is unused.
     *
     * @param primaryId The primary id of the vm object.
     * @return true if the vm is unused, else false.
     */
    boolean isInternalTemplateUnused(String primaryId)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method removes the virtual machine, that represents an internal vm, from the cache.
     *
     * @param folderMoid This is the moid of the datastore id of the vm.
     */
    void removeVMFromCache(String folderMoid);

    /**
     * This method is used to check if the parent internal vm is unused.
     *
     * @param parentVmId   The primary id of the parent vm object.
     * @param datastoreMoid The moid of a datastore object.
     * @return true if the parent vm is unused, else false.
     */
    boolean isParentUnused(String parentVmId, String datastoreMoid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method changes the replica tag in the cache object for a vm.
     *
     * @param replicaMoid       The moid of the vm object.
     * @param itPrimaryId      The primary, i.e. config moid, of the associated internal template.
     */
    void updateItUuidForReplicaVm(String replicaMoid, String itPrimaryId)
            throws CPVcSubsystemException, CPVcException;

    /**
     * This method is to check if the replica is unused.
     *
     * @param parentUuid The primary id of the replica vm.
     * @return true if the replica is unused, else false.
     */
    boolean isReplicaUnused(String parentUuid)
            throws CPVcSubsystemException, CPVcException;

    /**
     * Updates the cached debug state of an object identified by the string parameter named
     * networkId. Unlike the other update methods in this interface, the key is not named vmMoid.
     * No exception is declared.
     */
    void updateVmDebugStateInCache(String networkId, String debugState);

    /**
     * Records a new folder moid for a cached VM. No exception is declared, so it cannot report a
     * VM missing from the cache.
     */
    void updateVmFolderInCache(String vmMoid, String folderMoid);

    /**
     * Returns a nested map from string keys to maps from string keys to sets of strings, scoped to
     * one datacenter. Unlike most lookups here, it declares the broad CPException rather than only
     * the two VC exception types, so callers must catch CPException.
     */
    Map<String, Map<String, Set<String> > > findAllMovedInternalVms(String datacenterMoid)
            throws CPException;

    /**
     * Commits vGPU slots of the given GPU profile on a host for a VM being powered on; fromPool is
     * passed only on this side. Counterpart of commitVGpuSlotsForPowerOff, which takes the same
     * host, profile and VM moid.
     */
    void commitVGpuSlotsForPowerOn(String simpleHostMoid, String gpuProfile, String vmMoid, boolean fromPool);
    /**
     * Power-off counterpart of commitVGpuSlotsForPowerOn. It takes the same host, profile and VM
     * arguments but has no fromPool flag.
     */
    void commitVGpuSlotsForPowerOff(String simpleHostMoid, String gpuProfile, String vmMoid);

    /**
     * Finds all internal VMs that are unused.
     */
    Map<CPVirtualMachine, Set<CPVirtualMachine>> findAllUnusedInternalVms(String datacenterMoid)
            throws CPVcSubsystemException, CPVcException;
}
