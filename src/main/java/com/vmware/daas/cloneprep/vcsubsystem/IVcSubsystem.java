/*
 * Declares the operations the program uses against a vCenter inventory: cloning, snapshots, power
 * changes, reconfiguration and disk work; looking up inventory objects by managed-object id
 * string; calls named after a cache; and file and process operations inside a guest. Two call
 * styles run through it. Task-style methods return void and take a VcTaskCompletionCallback, so
 * their outcome comes back through that callback. Query methods return a value directly and report
 * failure through checked exceptions, mostly CPVcSubsystemException and CPVcException. Guest
 * methods take a NamePasswordAuthentication, which setGuestVMAuth builds from a user name and
 * password, and throw CpGuestException.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPDatacenter;
import com.vmware.daas.cloneprep.cache.CPDatastore;
import com.vmware.daas.cloneprep.cache.CPDatastoreCluster;
import com.vmware.daas.cloneprep.cache.CPDvs;
import com.vmware.daas.cloneprep.cache.CPDvsPortGroup;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPOpaqueNetwork;
import com.vmware.daas.cloneprep.cache.CPResourcePool;
import com.vmware.daas.cloneprep.cache.CPSnapshot;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.cache.CacheManager;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPInvalidParameterException;
import com.vmware.daas.cloneprep.common.CPInvalidParentVmException;
import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.CPVirtualDiskException;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.ComputePolicy;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vim25hic.CbrcDeviceSpec;
import com.vmware.vim25hic.CbrcDigestInfoResult;
import com.vmware.vim25hic.ClusterConfigInfo;
import com.vmware.vim25hic.ClusterConfigSpecEx;
import com.vmware.vim25hic.CustomFieldDef;
import com.vmware.vim25hic.CustomizationSpec;
import com.vmware.vim25hic.CustomizationSpecInfo;
import com.vmware.vim25hic.GuestFileInfo;
import com.vmware.vim25hic.GuestProcessInfo;
import com.vmware.vim25hic.GuestProgramSpec;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.NamePasswordAuthentication;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstraction of vCenter subsystem in Clones.
 */
public interface IVcSubsystem {
   public String getServiceUrl();

   /**
    * Deprecated, like the ten-argument overload and createClone50 below. Among the clone-creating
    * methods, only createClone55, createForkClone and createInstantClone carry no deprecation
    * mark.
    */
   @Deprecated
   public void createClone(String name, String parentVmMoId, String hostMoId, String poolMoId, String datastoreMoId,
                           boolean isLinkedClone, VcTaskCompletionCallback callback);
   /**
    * Creates a clone with additional disk format and folder options
    */
   @Deprecated
   public void createClone(String name, String vmMoId, String hostMoId, String poolMoId,
                           String datastoreMoId, String folder, String diskFormat, boolean linked,
                           VirtualDisk.RelocateDiskMoveOptions diskMoveOption, VcTaskCompletionCallback callback);

   /**
    * Takes the same arguments as the deprecated ten-argument createClone, then adds a
    * DeltaDiskFormat and a primitive int deltaDiskSize just before the callback.
    */
   @Deprecated
   public void createClone50(String name, String vmMoId, String hostMoId, String poolMoId,
                             String datastoreMoId, String folder, String diskFormat, boolean linked,
                             VirtualDisk.RelocateDiskMoveOptions diskMoveOption, VirtualDisk.DeltaDiskFormat deltaDiskFormat,
                             int deltaDiskSize, VcTaskCompletionCallback callback);

   /**
    * The widest clone signature here. Unlike the other callback-based methods it declares
    * CPVcSubsystemException and CPVcException, so a failure can reach the caller as a thrown
    * exception as well as through the callback. The reservation and IOPS arguments are boxed
    * Integers and can be passed as null, while deltaDiskSize is a primitive int.
    */
   public void createClone55(String name, String vmMoId, String hostMoId, String poolMoId, String datastoreMoId,
                             String folder, String diskFormat, boolean linked, VirtualDisk.RelocateDiskMoveOptions diskMoveOption,
                             VirtualDisk.DeltaDiskFormat deltaDiskFormat, int deltaDiskSize, String guestId, String resourcePoolId,
                             List<OptionValue> extraConfig, Integer cpuReservation, Integer memoryReservation, Integer maxIOPS,
                             VcTaskCompletionCallback callback,
                             List<VirtualDeviceConfigSpec> list, String uuid, boolean instantClone) throws CPVcSubsystemException, CPVcException;

   /**
    * Registers a VM from a vmx path into the given folder, host and pool. It is deprecated and
    * declares no checked exceptions, so its result comes back only through the callback.
    */
   @Deprecated
   public void registerVm(String vmx, String name, String folderMoId, String hostMoId, String poolMoId, VcTaskCompletionCallback callback);

   /**
    * The boolean memory flag is passed through with the snapshot name and description. The
    * snapshot's id is not returned here, so a caller that needs it must get it from the callback
    * or a later query such as getSnapshotsByVmMoid.
    */
   public void createSnapshot(String vmMoId, String name, String description, VcTaskCompletionCallback callback, boolean memory);

   /**
    * Addressed by snapshot id, while revertToCurrentSnapshot below is addressed by VM id and
    * leaves the choice of snapshot to the implementation.
    */
   public void revertToSnapshot(String snapshotMoId, VcTaskCompletionCallback callback);

   public void revertToCurrentSnapshot(String vmMoId, VcTaskCompletionCallback callback);

   /**
    * Takes this package's own VirtualDisk type, not the com.vmware.vim25hic.VirtualDisk returned
    * by getVMDisks. The two types are not interchangeable.
    */
   public void addDisks(String vmMoId, VirtualDisk[] disks, VcTaskCompletionCallback callback);

   /**
    * Maps a VM name to its id. Unlike most lookups it can also throw CPInvalidParameterException,
    * so a caller has to handle a rejected argument separately from a vCenter failure.
    */
   public String getVmMoId(String name) throws CPVcSubsystemException, CPVcException, CPInvalidParameterException;

   /**
    * The blocking flag lets the caller ask whether the read may wait. Either way the UUID comes
    * back as the return value, not through a callback.
    */
   public String getVmBiosUuid(String vmMoId, boolean blocking) throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException;

   /**
    * Returns this package's VirtualMachine type, and it is the one lookup here that declares
    * CPInvalidParentVmException. getVirtualMachineByMoid returns a CPVirtualMachine instead.
    */
   public VirtualMachine getVirtualMachine(String vmMoId) throws CPInvalidParentVmException, CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException;

   /**
    * Disks are chosen by their integer device keys, not by file name. The isLinked flag is passed
    * along with them.
    */
   public void removeDisks(String vmMoId, Collection<Integer> virtualDiskKeys, boolean isLinked,
                           VcTaskCompletionCallback callback);

   /**
    * The power-on target host is passed explicitly, and completion is reported through the
    * callback.
    */
   public void powerOn(String vmMoId, String hostMoId, VcTaskCompletionCallback callback);

   public void powerOff(String vmMoId, VcTaskCompletionCallback callback);

   /**
    * Unlike powerOff, this and rebootGuest take no callback and declare checked exceptions, so a
    * failure to issue the request surfaces as a thrown exception.
    */
   public void shutdownGuest(String vmMoId) throws CPVcSubsystemException, CPVcException;

   public void rebootGuest(String vmMoId) throws CPVcSubsystemException, CPVcException;

   /**
    * A one-off power-state check. waitForPowerOff below is the callback-based counterpart that
    * keeps checking at pollInterval.
    */
   public boolean isVmPoweredOff(String vmMoId) throws CPVcSubsystemException, CPVcException;

   /**
    * pollInterval is a long whose unit is defined by the implementation. The end of the wait is
    * reported only through the callback.
    */
   public void waitForPowerOff(String vmMoId, VcTaskCompletionCallback callback, long pollInterval);

   /**
    * Reads the named properties for a set of VM ids in one call. The result is keyed by String,
    * and each value is a CPVirtualMachine.VmRuntimeProperties.
    */
   public Map<String, CPVirtualMachine.VmRuntimeProperties> getVmsRuntimePropertiesMap(
         Set<String> vmMoIds, List<String> properties) throws CPVcSubsystemException, CPVcException;

   /**
    * The parameter is named vmMoId, but the method name refers to any entity. Completion goes
    * through the callback.
    */
   public void destroyEntity(String vmMoId, VcTaskCompletionCallback callback);

   /*
    * Sets machine.id.
    */
   @Deprecated
   public void setMachineDotId(String vmMoId, String machineDotId, VcTaskCompletionCallback callback);

   /**
    * Reads a VM's file layout as a VcType.VmFileLayout. It declares CPVcUnexpectedResultException
    * on top of the usual pair, for a reply whose shape was not what the caller expected.
    */
   public VcType.VmFileLayout getVmFileLayout(String vmMoId) throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException;

   public String datastoreMoIdToName(String datastoreMoId) throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException;

   /**
    * Resolves a single id from a name and a MoType. getMoIdsInAFolder below narrows the search to
    * one folder and returns every match as an array.
    */
   public String getMoId(String name, MoType type) throws CPVcSubsystemException, CPVcException;

   public String[] getMoIdsInAFolder(String folderMoId, String name, MoType type) throws CPVcSubsystemException, CPVcException;

   /**
    * Finds the managed object reference and type for the given moId.
    */
   public VcType.MOR getMoIdAndType(String argumentMoId) throws CPInvalidParameterException, CPVcSubsystemException, CPVcException;

   /**
    * Returns the datacenter as a String for any object id. getDatacenterByMoid below takes a
    * datacenter id and returns the CPDatacenter object.
    */
   public String getDatacenter(String moId) throws CPVcSubsystemException, CPVcException;


   public CPDatacenter getDatacenterByMoid(String dcMoId) throws CPVcSubsystemException, CPVcException;

   public List<CPResourcePool> getResourcePoolsByDatacenter(String dcMoId) throws CPVcSubsystemException, CPVcException;

   public CPResourcePool getResourcePoolByMoid(String rpMoId) throws CPVcSubsystemException, CPVcException;

   public CPComputeResource getComputeResourceByMoid(String ccrMoId) throws CPVcSubsystemException, CPVcException;

   /**
    * The datastore lookups differ only in scope: all datastores, one cluster, an explicit id set,
    * or one datacenter. Each returns a list of CPDatastore.
    */
   public List<CPDatastore> getDatastores() throws CPVcSubsystemException, CPVcException;

   public List<CPDatastore> getDatastoresInCluster(String clusterMoId) throws CPVcSubsystemException, CPVcException;

   public List<CPDatastore> getDatastoresByMoids(Set<String> datastoreMoIds) throws CPVcSubsystemException, CPVcException;

   public List<CPDatastore> getDatastoresByDatacenter(String datacenterMoId) throws CPVcSubsystemException, CPVcException;

   /**
    * Port groups can be fetched for every datacenter or, in the next method, for a single one.
    */
   public List<CPDvsPortGroup> getAllDvsPortGroups() throws CPVcSubsystemException, CPVcException;
   
   public List<CPDvsPortGroup> getDvsPortGroupsByDatacenter(String datacenterMoId) throws CPVcSubsystemException, CPVcException;

   /**
    * Creates a directory under a datacenter and returns nothing. Failures surface only as the
    * declared exceptions.
    */
   public void makeDirectory(String datacenterMoId, String directory) throws CPVcSubsystemException, CPVcException;

   /**
    * The search is addressed through a datastore browser id, not a datastore id, and its results
    * arrive through the callback.
    */
   public void searchDatastore(String browserMoId, String datastorePath, String fileName,
                               VcTaskCompletionCallback callback);

   /**
    * The caller's Class<T> fixes the return type, so one generic read serves properties of any
    * value type without a cast at the call site.
    */
   public <T> T getSingleProperty(String objectId, MoType objectType, String propName, Class<T> valueType) throws CPVcSubsystemException, CPVcException;

   /**
    * Bulk read: one ObjectContent per requested object, carrying the listed properties, for a set
    * of ids of one MoType.
    */
   public ObjectContent[] getObjectContents(Set<String> objectIds, MoType objectType, String[] props) throws CPVcSubsystemException, CPVcException;

   /**
    * Reads a property whose value is a managed-object reference and returns it as an id string.
    */
   public String getMoRefProperty(String objectId, MoType objectType, String propName) throws CPVcSubsystemException, CPVcException;

   public Collection<String> getVirtualDiskDescrFiles(String vmMoId) throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException;

   /**
    * Paired with disableEntityMethods. Both take an entity id and an array of method ids, and they
    * relate to getDisabledMethodsByMoid and updateDisabledMethodsInCache further down.
    */
   public void enableEntityMethods(String moId, String[] methodIdList) throws CPVcSubsystemException, CPVcException;

   public void disableEntityMethods(String moId, String[] methodIdList) throws CPVcSubsystemException, CPVcException;

   /**
    * Returns the new folder's id, which can then be passed to moveIntoFolder or the folder
    * lookups.
    */
   public String createFolder(String name, String parentFolderMoId) throws CPVcSubsystemException, CPVcException;

   /**
    * Moves several entities in one call. The outcome arrives through the callback.
    */
   public void moveIntoFolder(String folderMoId, String[] entitiesMoId, VcTaskCompletionCallback callback);

   /**
    * Looks up a child by name under a parent and returns a VcType.MOR holding its reference and
    * type.
    */
   public VcType.MOR findChild(String parentMoId, String name) throws CPVcSubsystemException, CPVcException;

   public void shutdown();

   /**
    * Applies a full VirtualMachineConfigSpec, and the result is reported through the callback.
    */
   public void reconfigVm(String vmMoId, VirtualMachineConfigSpec vmConfigSpec,
                          VcTaskCompletionCallback callback);

   /**
    * Although the parameter is named vmMoId, it takes a VirtualMachine object rather than an id
    * string, unlike the neighbouring VM methods.
    */
   public void upgradeVm(VirtualMachine vmMoId, String targetVersion,
                         VcTaskCompletionCallback callback);

   /**
    * Moves a VM to the given pool, with completion reported through the callback.
    */
   public void relocateVm(String vmMoId, String poolMoId, VcTaskCompletionCallback callback);

   /**
    * Returns the configuration options for a guest id, as seen from a particular resource pool.
    */
   public VmConfigOptions queryConfigOption(String resourcePoolMoId, String guestId) throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException;

   /**
    * Builds one VcType.PoolHostDatastoreMap covering every pool id in the collection.
    */
   public VcType.PoolHostDatastoreMap getPoolHostDatastoreMap(Collection<String> poolMoIds) throws CPVcSubsystemException, CPVcException;

   public void reloadVm(String vmMoId) throws CPVcSubsystemException, CPVcException;

   /**
    * Gets the folder of a VM.
    *
    * @throws CPVcUnexpectedResultException
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   public String getVmFolder(String vmMoId) throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException;

   /**
    * A query whose answer comes through the callback instead of a return value.
    */
   public void getDiskControllerType(String vmMoId, String diskName, VcTaskCompletionCallback callback);

   /**
    * Counts the disks recorded in one snapshot of the VM. getSnapshotNicsCount below takes only
    * the VM id.
    */
   public int getNumVirtualDisksOfSnapshot(String vmMoId, String snapshotMoId) throws CPVcSubsystemException, CPVcException;

   public int getSnapshotNicsCount(String vmMoId) throws CPVcSubsystemException, CPVcException;

   public CPSnapshot getSnapshotByMoid(String snapshotMoId) throws CPVcSubsystemException, CPVcException;

   public List<SnapshotTree> getSnapshotsByVmMoid(String vmMoId) throws CPVcSubsystemException, CPVcException;

   /**
    * Written with its fully qualified name because this package declares its own VirtualDisk type.
    */
   public com.vmware.vim25hic.VirtualDisk[] getVMDisks(String vmMoId) throws CPVcSubsystemException, CPVcException, CPVirtualDiskException;

   /**
    * Returns the VM's disks as VirtualDevice, the general device type. getDiskFromVm below picks
    * out one device by its id.
    */
   public VirtualDevice[] getAllDisksForVm(String vmMoId) throws CPVcSubsystemException, CPVcException, CPVirtualDiskException;

   /**
    * Declares no checked exception, unlike the other disk lookups.
    */
   public VirtualDevice getDiskFromVm(String vmMoId, String deviceId);

   /**
    * The boolean turns the feature on or off. The call can throw before completion is reported
    * through the callback.
    */
   public void enableCbrcOnVm(String vmMoId, boolean enableCbrc, VcTaskCompletionCallback callback) throws CPVcSubsystemException, CPVcException, CPInvalidParentVmException;

   /**
    * Works on a list of CbrcDeviceSpec and lets the raw RuntimeFaultFaultMsg propagate instead of
    * wrapping it in a CP exception.
    */
   public List<CbrcDigestInfoResult> queryDigestInfo(List<CbrcDeviceSpec> spec)
         throws CPVcConnectionException, CPInternalErrorException, RuntimeFaultFaultMsg;

   /**
    * VcConstants.VMForkChildType selects the kind of child, and the extra device specs are applied
    * along with configOptions.
    */
   public void createForkClone(String name, String parentVmMoId, String hostMoId, String resourcePoolMoId,
                               String folderMoId, List<OptionValue> configOptions,
                               VcConstants.VMForkChildType childType, VcTaskCompletionCallback callback,
                               List<VirtualDeviceConfigSpec> list);

   public boolean isParentVmTemplate(String parentVmMoId) throws CPVcSubsystemException, CPVcException;

   /**
    * Gets the virtual machine with the given moId.
    *
    * @throws CPVcException
    * @throws CPVcSubsystemException
    */
   public CPVirtualMachine getVirtualMachineByMoid(String vmMoId) throws CPVcSubsystemException, CPVcException;

   /**
    * Opaque networks can be read all at once, by managed-object id, or by their separate network
    * id.
    */
   public List<CPOpaqueNetwork> getAllOpaqueNetworks() throws CPVcSubsystemException, CPVcException;

   public CPOpaqueNetwork getOpaqueNetworkByMoid(String networkMoId) throws CPVcSubsystemException, CPVcException;

   public CPOpaqueNetwork getOpaqueNetworkByNetworkId(String networkId) throws CPVcSubsystemException, CPVcException;

   /**
    * Looks up by clone UUID. The next method looks up by instance UUID.
    */
   public CPVirtualMachine getVirtualMachineByCloneUUID(String uuid) throws CPVcSubsystemException, CPVcException;

   public CPVirtualMachine getVirtualMachineByInstanceUUID(String uuid) throws CPVcSubsystemException, CPVcException;

   /**
    * This method and getAllVirtualMachinesForFolders declare no checked exceptions. The second
    * takes CPFolder objects instead of ids.
    */
   public List<CPVirtualMachine> getAllVirtualMachinesByFolder(String folderMoId);

   public List<CPVirtualMachine> getAllVirtualMachinesForFolders(List<CPFolder> folders);

   /**
    * Filters VMs in a pool by InternalVmType and an OS version string.
    */
   public List<CPVirtualMachine> getMatchingInternalVirtualMachines(String poolMoId, InternalVmType cvmType, String osVersion)
         throws CPVcSubsystemException, CPVcException;

   /**
    * refreshAndGetFolderByMoid below has the same signature. The name suggests it reloads before
    * returning.
    */
   public CPFolder getFolderByMoid(String folderMoId) throws CPVcSubsystemException, CPVcException;

   public CPFolder refreshAndGetFolderByMoid(String folderMoId) throws CPVcSubsystemException, CPVcException;

   public List<CPFolder> getAllFolders() throws CPVcSubsystemException, CPVcException;

   public List<CPFolder> getFoldersInDatacenter(String datacenterMoId) throws CPVcSubsystemException, CPVcException;

   public List<CPFolder> getAllFoldersByName(String folderName) throws CPVcSubsystemException, CPVcException;

   /**
    * Finds a folder by name relative to a resource pool. getFolderForAllDCs below searches by name
    * in every datacenter and returns a list.
    */
   public CPFolder getFolderForRPByName(String resourcePoolMoId, String folderName) throws CPVcSubsystemException, CPVcException;

   public List<CPFolder> getFolderForAllDCs(String folderName) throws CPVcSubsystemException, CPVcException;

   public String getRootFolderForVMC(String vmc) throws CPVcSubsystemException, CPVcException;

   /**
    * The cache-update methods from here to updateVmFolderInCache declare no checked exceptions.
    * updatePrimeIdInCache is the only one that does.
    */
   public void removeVMFromCache(String moId);

   /**
    * Sets the VM UUID, clone UUID and name for one VM id in a single call.
    */
   public void updateVmUuidsAndNameInCache(String vmMoId, String vmUuid, String vmCloneUuid, String vmName);

   public void updateVmNetworksInCache(String vmMoId, String[] vmNetworks);

   public void updateVmUuidInCache(String vmMoId, String uuid);

   public void updateVmFolderInCache(String vmMoId, String newFolderMoId);

   public void updatePrimeIdInCache(String vmMoId, String primeId) throws CPVcSubsystemException, CPVcException;

   /**
    * Host queries can be scoped to all hosts, a cluster, a pool, or the non-maintenance subset of
    * all hosts or of a pool.
    */
   public CPHost getHostByMoid(String hostMoId) throws CPVcSubsystemException, CPVcException;

   public List<CPHost> getAllHostsInResourcePool(String resourcePoolMoId) throws CPVcSubsystemException, CPVcException;

   /**
    * Takes the cluster as a CPComputeResource object, not an id.
    */
   public List<CPHost> getAllHostsInCluster(CPComputeResource cluster) throws CPVcSubsystemException, CPVcException;

   public List<CPHost> getAllHosts() throws CPVcSubsystemException, CPVcException;

   public List<CPHost> getAllNonMaintenanceHosts() throws CPVcSubsystemException, CPVcException;

   public List<CPHost> getAllNonMaintenanceHostsInResourcePool(String resourcePoolMoId) throws CPVcSubsystemException, CPVcException;

   /**
    * Neither this nor getClusterForHost declares a checked exception.
    */
   public CPComputeResource getClusterForResourcePool(String poolMoId);

   public CPComputeResource getClusterForHost(String hostMoId);

   public CPDatastore getDatastoreByMoid(String datastoreMoId) throws CPVcSubsystemException, CPVcException;

   public CPDatastoreCluster getDatastoreClusterByMoid(String datastoreClusterMoId) throws CPVcSubsystemException, CPVcException;

   public List<CPNetwork> getAllNetworks() throws CPVcSubsystemException, CPVcException;

   public List<CPNetwork> getNetworksInDatacenter(String datacenterMoId) throws CPVcSubsystemException, CPVcException;

   public List<CPNetwork> getNetworksInCluster(String clusterMoId) throws CPVcSubsystemException, CPVcException;

   public List<CPNetwork> getNetworksByMoids(Set<String> networkMoIds) throws CPVcSubsystemException, CPVcException;

   public CPNetwork getNetworkByMoid(String networkMoId) throws CPVcSubsystemException, CPVcException;

   public CPDvs getDvsByMoid(String dvsMoId) throws CPVcSubsystemException, CPVcException;

   /**
    * Reservation and release both return a boolean, so a caller can tell from the result whether
    * the call took effect.
    */
   public boolean reserveVmUuid(String uuid);

   public boolean unreserveVmUuid(String uuid);

   /**
    * The async form returns only a boolean and also takes a uri. The sync form below returns the
    * resulting CPVirtualMachine.
    */
   public boolean addVmsToCacheAsync(String inventoryPath, String uri);

   public CPVirtualMachine addVmsToCacheSync(String inventoryPath);

   /**
    * Chooses one InternalVmLink out of the candidates, using the pool, the VM name, a LinkFilter
    * and the reservation flag. Any failure is a CPException.
    */
   public InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink getBestLink(List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> links, String poolMoId, String vmName, InternalVmViewGenerator.LinkFilter linkFilter, boolean isReserved) throws CPException;

   /**
    * Chooses among backing datastore links for a replica on a given host link end. It declares no
    * checked exception.
    */
   public InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd getBestDSLinkForReplicaTiering(List<InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd> backingDatastoreLinks, CPVirtualMachine replica, InternalVmViewGenerator.ExistingInternalVmView.HostLinkEnd hostLinkEnd, String vmcId, boolean isReserved);

   public CPNetwork getBestNetwork(List<CPNetwork> networks);

   /**
    * getBestDatastoreReserved below also takes the VM and declares checked exceptions, while this
    * form takes only the candidate ids.
    */
   public CPDatastore getBestDatastore(String[] datastoreMoIds);

   public CPDatastore getBestDatastoreReserved(String[] datastoreMoIds, CPVirtualMachine vm) throws CPVcSubsystemException, CPVcException;

   /**
    * Returns the chosen host as an id string. The result set of hosts is passed in as
    * hostsAfterSettingReserved.
    */
   public String getBestGPUHostForPowerOn(List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> links, CPVirtualMachine vm, InternalVmViewGenerator.LinkFilter linkFilter, Set<String> hostsAfterSettingReserved) throws CPException;

   /**
    * Paired with unreservePortOnCache. Both take a CPNetwork and return a boolean.
    */
   public boolean reservePortOnCache(CPNetwork network);

   public boolean unreservePortOnCache(CPNetwork network);

   /**
    * Maps each unused internal VM found under the folder to a set of related VMs.
    */
   public Map<CPVirtualMachine, Set<CPVirtualMachine>> findAllUnusedInternalVms(String folderMoId) throws CPVcSubsystemException, CPVcException;

   public List<String> findAllUnusedInternalTemplates(String folderMoId) throws CPVcSubsystemException, CPVcException;

   /**
    * The result nests two levels: pool-scoped keys to inner keys to sets of ids.
    */
   public Map<String, Map<String, Set<String>>> findAllMovedInternalVms(String poolId) throws CPException;

   /**
    * Answers whether a replica, a parent with its replica, or an internal template is unused. Each
    * check takes ids and returns a boolean.
    */
   public boolean isReplicaUnused(String replicaMoId) throws CPVcSubsystemException, CPVcException;

   public boolean isParentUnused(String parentMoId, String replicaMoId) throws CPVcSubsystemException, CPVcException;

   public boolean isInternalTemplateUnused(String internalTemplateMoId) throws CPVcSubsystemException, CPVcException;

   public Set<String> findMatchingReplicasForIT(String internalTemplateMoId, String poolMoId) throws CPVcSubsystemException, CPVcException;

   /**
    * findAllParentVmsForHosts below is the multi-host form of this lookup.
    */
   public Set<String> findAllParentVmsForHost(String vmcId, String hostMoId) throws CPVcSubsystemException, CPVcException;

   public Set<String> findAllParentVmsForHosts(String vmcId, Set<String> resultHosts) throws CPVcSubsystemException, CPVcException;

   /**
    * This method and the next two declare the broad Exception, so callers must catch Exception
    * alongside the CP exceptions.
    */
   public CustomFieldDef createCustomFieldForHostIfNeeded(String fieldName) throws Exception, CPVcSubsystemException, CPVcException;

   public CustomFieldDef createCustomFieldForClusterIfNeeded(String fieldName) throws Exception, CPVcSubsystemException, CPVcException;

   /**
    * Writes a custom field by its integer key, which comes from the CustomFieldDef returned above.
    */
   public void setCustomField(String moId, int key, String value) throws Exception, CPVcException;

   /**
    * Declares both CPVcConnectionException and the broad Exception.
    */
   public int getFreePortCount(String portGroupKey, String dvsUuid) throws CPVcConnectionException, Exception;

   public void updateDisabledMethodsInCache(MoType entityType, String moId,
                                            final String[] disabledMethods);

   /**
    * The forceRefresh flag chooses between the stored value and a fresh read. It can throw
    * CPInvalidParameterException for a bad entity type or id.
    */
   public String[] getDisabledMethodsByMoid(MoType entityType, String moId,
                                            boolean forceRefresh) throws CPVcSubsystemException, CPVcException, CPInvalidParameterException;

   public CPFolder getInventoryRoot() throws CPVcSubsystemException, CPVcException;

   public void updateVmDebugStateInCache(String vmMoId, String debugState);

   /**
    * getVcVersionRealtime further down has a different signature: it declares connection and
    * internal-error exceptions, unlike this form.
    */
   public VcVersion getVcVersion();

   public void removeFolderFromCache(String folderMoId);

   /**
    * cloneMoId is passed in together with the parent, host, pool and folder ids.
    */
   public void createInstantClone(String name, String parentVmMoId, String hostMoId,
                                  String poolMoId, String folderMoId, List<OptionValue> configOptions,
                                  List<VirtualDeviceConfigSpec> list,
                                  String cloneMoId, VcTaskCompletionCallback callback);

   public boolean isVmFrozen(String vmMoId) throws CPVcSubsystemException, CPVcException;

   /**
    * One overload takes a callback and the other does not. Neither declares checked exceptions.
    */
   public void reconfigureClusterTask(String mor, ClusterConfigSpecEx configSpecEx,
                                      VcTaskCompletionCallback callback);

   public void reconfigureClusterTask(String mor, ClusterConfigSpecEx configSpecEx);

   public ClusterConfigInfo getClusterConfigInfo(String mor) throws CPVcSubsystemException, CPVcException;

   /**
    * Power-on takes an isParentVm flag, while the power-off counterpart does not.
    */
   public void commitVGpuSlotsForPowerOn(String vmMoId, String hostMoId, String instanceId, boolean isParentVm);

   public void commitVGpuSlotsForPowerOff(String vmMoId, String hostMoId, String instanceId);

   /**
    * Records two flags, enlisted and customer-requested, for a host entering maintenance mode.
    */
   public void updateEnteringMaintenaceModeStatus(String hostMoId, boolean isEnlisted, boolean isCustomerRequested);

   public Set<CPComputeResource> getAllClusterComputeResources();

   public Set<CPResourcePool> getAllResourcePoolsInCluster(String clusterMoId);

   /**
    * The feature set is a BigInteger, so it is not limited to 64 bits. It is read and written by
    * this getter and setter.
    */
   public BigInteger getFeatureSet();

   public void setFeatureSet(BigInteger featureSet);

   /**
    * Takes a raw MethodFault, and the method name is used as it stands.
    */
   public void handleMONF(MethodFault fault);

   public void reconfigReplicaForIT(String internalTemplateMoId, String replicaMoId) throws CPVcSubsystemException, CPVcException;

   /**
    * The check's result comes back through the callback. Only a connection failure is thrown.
    */
   public void getKmipClustersCheckStatus(final VcTaskCompletionCallback callback) throws CPVcConnectionException;

   public VimClientConfig getVcConfig();

   public void setComputePolicies(Set<ComputePolicy> computePolicies);

   public Set<ComputePolicy> getComputePolicies();

   public void updateVmRootSnapshot(String vmmoId, String vmcSnapshotMoId);

   /**
    * Fetches a customization spec by name. customizeVm below applies one to a VM, with the result
    * reported through the callback.
    */
   public CustomizationSpec getVMCustomizationSpec(String customizationSpecName)
         throws CPVcException;

   public void customizeVm(String vmMoId, CustomizationSpec customSpec,
                           VcTaskCompletionCallback vcTaskCompletionCallback) throws CPVcSubsystemException, CPVcException;

   /**
    * Takes a MAC address, not a VM id.
    */
   public void disableMemoryAlarm(String macAddress) throws CPVcConnectionException, RuntimeFaultFaultMsg;

   public List<CustomizationSpecInfo> getCustomizationSpecInfo()
         throws CPVcSubsystemException, CPVcException;

   public List<CPDatacenter> getAllDatacenters() throws CPVcSubsystemException, CPVcException;

   /**
    * Can also throw CPVapiException, like getAllVirtualMachinesWithTags.
    */
   public Set<CPVirtualMachine> getAllMasterVirtualMachines(final Set<String> cpVms)
         throws CPVcSubsystemException, CPVcException, CPVapiException;

   public CacheManager getCacheManager();

   public List<CPComputeResource> getClustersInDatacenter(String datacenterMoId)
         throws CPVcSubsystemException, CPVcException;

   public VcVersion getVcVersionRealtime()
         throws CPVcConnectionException, CPInternalErrorException;

   public Set<CPVirtualMachine> getVirtualMachinesForTemplate(String templateMoId)
         throws CPVcSubsystemException, CPVcException;

   public Set<CPVirtualMachine> getAllVirtualMachinesWithTags(
         final Set<String> tagNames) throws CPVcSubsystemException, CPVcException, CPVapiException;

   /**
    * Returns the tools status as a String. The next two methods give boolean answers instead.
    */
   public String getVMwareToolsVersionStatus2(String masterMoId)
         throws CPVcSubsystemException, CPVcException;

   public boolean isVMwareToolsOk(String masterMoId) throws CPVcSubsystemException, CPVcException;

   public boolean isVMwareToolsRunning(String masterMoId)
         throws CPVcSubsystemException, CPVcException;

   /**
    * Each guest operation through deleteGuestDirectory takes the VM id and a
    * NamePasswordAuthentication from setGuestVMAuth, and throws CpGuestException.
    */
   public boolean pushGuestFile(String vmMoId, NamePasswordAuthentication auth,
                                String srcFile, String destFile, boolean append)
         throws CpGuestException;

   public NamePasswordAuthentication setGuestVMAuth(String vmUsername,
                                                    String vmPassword);

   /**
    * index and maxResults page through the listing.
    */
   public List<GuestFileInfo> listGuestFiles(String vmMoId,
                                             NamePasswordAuthentication auth, String filePath, int index,
                                             int maxResults) throws CpGuestException;

   public boolean deleteGuestFile(String vmMoId, NamePasswordAuthentication auth,
                                  String deleteFilePath) throws CpGuestException;

   /**
    * Returns a long process id, which listGuestProcesses and terminateGuestProcess take.
    */
   public long startGuestProgram(String vmMoId,
                                 NamePasswordAuthentication userAuth,
                                 GuestProgramSpec spec) throws CpGuestException;

   public List<GuestProcessInfo> listGuestProcesses(String vmMoId,
                                                    NamePasswordAuthentication auth, List<Long> pids)
         throws CpGuestException;

   public boolean terminateGuestProcess(String vmMoId,
                                        NamePasswordAuthentication auth,
                                        long pid) throws CpGuestException;

   /**
    * createParentDirs and the recursive flag of deleteGuestDirectory control how intermediate or
    * nested directories are handled.
    */
   public boolean createGuestDirectory(String vmMoId,
                                       NamePasswordAuthentication auth, String directoryPath,
                                       boolean createParentDirs) throws CpGuestException;

   public boolean deleteGuestDirectory(String vmMoId,
                                       NamePasswordAuthentication auth, String directoryPath,
                                       boolean recursive) throws CpGuestException;

   /**
    * isProtectedDisk is passed with the id, and completion goes through the callback.
    */
   public void promoteDisks(String moId, boolean isProtectedDisk,
                            VcTaskCompletionCallback callbackInfo) throws CPVcSubsystemException, CPVcException;

   /**
    * Copies a disk by name. moveVirtualDisk below adds a destination datastore id, and both take
    * the zeroEagerDisk flag.
    */
   public void copyVirtualDisk(String sourceName, String destName,
                               boolean zeroEagerDisk,
                               VcTaskCompletionCallback vcTaskCompletionCallback) throws CPInternalErrorException, CPVcSubsystemException, CPVcException;

   /**
    * Removes every snapshot of one VM, with completion reported through the callback.
    */
   public void removeAllSnapshots(String vmMoId, VcTaskCompletionCallback callback);

   public ComputeOverrideSpec getSnapshotComputeProperties(String snapshotMoId)
         throws CPVcSubsystemException, CPVcException;

   /**
    * Although the method name mentions a UUID, the parameter is named moId.
    */
   public List<SnapshotTree> getSnapshotsByVmUuid(String moId)
         throws CPVcSubsystemException, CPVcException;

   /**
    * Checks one datastore by id and returns a boolean.
    */
   public boolean isVsan2Datastore(String datastoreMoId) throws CPVcSubsystemException, CPVcException;

   public void moveVirtualDisk(String sourceName, String destName,
                               String destDatastoreId, boolean zeroEagerDisk,
                               VcTaskCompletionCallback vcTaskCompletionCallback) throws CPInternalErrorException, CPVcSubsystemException, CPVcException;
}
