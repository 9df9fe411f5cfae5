/*
 * Implements IVcConnection for a live VC server by forwarding each call, with its arguments
 * unchanged, to one VcSubsystem25 built in the constructor. Return values and exceptions come back
 * unchanged. Calls that take a VcTaskCompletionCallback return void, so their outcome comes
 * through that callback. Only updateItUuidForReplicaVm skips the subsystem and goes to its
 * CacheManager. isSimulated is false.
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
import com.vmware.daas.vimclient.VimClientConnection;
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
 * One VC server connection as the rest of the service sees it: the VC subsystem for calls to the
 * server, and its cache for the inventory.
 */
public class VcConnection implements IVcConnection {
   private static final com.vmware.daas.cloneprep.common.CPLogger logger =
         new com.vmware.daas.cloneprep.common.CPLogger(VcConnection.class);

   /**
    * The object's only state; being final, every forwarding method and cm() reach the same
    * subsystem instance for the whole life of the connection.
    */
   private final VcSubsystem25 vcSubsystem;

   /**
    * Builds a new VimClientConnection from the same config and passes both to VcSubsystem25; an
    * exception from either constructor propagates, and no VcConnection is created.
    */
   public VcConnection(final VimClientConfig config) throws CPVcSubsystemException, CPVcException {
      this.vcSubsystem = new VcSubsystem25(config, new VimClientConnection(config));
   }

   /**
    * Returns the internal subsystem itself, typed only as IVcSubsystem, so calls made on it reach
    * the same instance that these forwarding methods use.
    */
   @Override
   public IVcSubsystem getVcSubsystem() {
      return vcSubsystem;
   }

   /**
    * Constant for this class, since every call here goes to a real VcSubsystem25.
    */
   @Override
   public boolean isSimulated() {
      return false;
   }

   /**
    * Read from the subsystem on each call; this class keeps no copy.
    */
   @Override
   public String getServiceUrl() {
      return vcSubsystem.getServiceUrl();
   }

   /**
    * Shortest clone call, with no folder, disk format or delta-disk options. Like the other void
    * clone calls it declares no checked exception, so only unchecked exceptions can escape and
    * everything else has to come through callback.
    */
   @Override
   public void createClone(String name, String parentVmMoId, String hostMoId, String poolMoId, String datastoreMoId, boolean isLinkedClone, VcTaskCompletionCallback callback) {
      vcSubsystem.createClone(name, parentVmMoId, hostMoId, poolMoId, datastoreMoId, isLinkedClone, callback);
   }

   /**
    * Adds a target folder, a diskFormat string and a RelocateDiskMoveOptions value to the shorter
    * overload.
    */
   @Override
   public void createClone(String name, String vmMoId, String hostMoId, String poolMoId, String datastoreMoId, String folder, String diskFormat, boolean linked, VirtualDisk.RelocateDiskMoveOptions diskMoveOption, VcTaskCompletionCallback callback) {
      vcSubsystem.createClone(name, vmMoId, hostMoId, poolMoId, datastoreMoId, folder, diskFormat, linked, diskMoveOption, callback);
   }

   /**
    * Adds a DeltaDiskFormat and an int deltaDiskSize on top of the folder and disk options; this
    * layer checks none of them.
    */
   @Override
   public void createClone50(String name, String vmMoId, String hostMoId, String poolMoId, String datastoreMoId, String folder, String diskFormat, boolean linked, VirtualDisk.RelocateDiskMoveOptions diskMoveOption, VirtualDisk.DeltaDiskFormat deltaDiskFormat, int deltaDiskSize, VcTaskCompletionCallback callback) {
      vcSubsystem.createClone50(name, vmMoId, hostMoId, poolMoId, datastoreMoId, folder, diskFormat, linked, diskMoveOption, deltaDiskFormat, deltaDiskSize, callback);
   }

   /**
    * Widest clone call, which also carries guest id, a second pool id, extra config, reservations,
    * maxIOPS, device specs, uuid and an instantClone flag. The callback sits between maxIOPS and
    * the device list, not last. Unlike the other clone calls it declares the VC checked
    * exceptions, so callers must handle failures thrown straight away as well as those reported to
    * the callback.
    */
   @Override
   public void createClone55(String name, String vmMoId, String hostMoId, String poolMoId, String datastoreMoId, String folder, String diskFormat, boolean linked, VirtualDisk.RelocateDiskMoveOptions diskMoveOption, VirtualDisk.DeltaDiskFormat deltaDiskFormat, int deltaDiskSize, String guestId, String resourcePoolId, List<OptionValue> extraConfig, Integer cpuReservation, Integer memoryReservation, Integer maxIOPS, VcTaskCompletionCallback callback, List<VirtualDeviceConfigSpec> list, String uuid, boolean instantClone) throws CPVcSubsystemException, CPVcException {
      vcSubsystem.createClone55(name, vmMoId, hostMoId, poolMoId, datastoreMoId, folder, diskFormat, linked, diskMoveOption, deltaDiskFormat, deltaDiskSize, guestId, resourcePoolId, extraConfig, cpuReservation, memoryReservation, maxIOPS, callback, list, uuid, instantClone);
   }

   /**
    * The vmx string and the target folder, host and pool moids reach the subsystem as given; the
    * result comes only through callback.
    */
   @Override
   public void registerVm(String vmx, String name, String folderMoId, String hostMoId, String poolMoId, VcTaskCompletionCallback callback) {
      vcSubsystem.registerVm(vmx, name, folderMoId, hostMoId, poolMoId, callback);
   }

   /**
    * The memory flag comes after the callback, unlike most calls here, which end with the
    * callback.
    */
   @Override
   public void createSnapshot(String vmMoId, String name, String description, VcTaskCompletionCallback callback, boolean memory) {
      vcSubsystem.createSnapshot(vmMoId, name, description, callback, memory);
   }

   /**
    * Takes a snapshot moid; revertToCurrentSnapshot below takes the VM moid instead.
    */
   @Override
   public void revertToSnapshot(String snapshotMoId, VcTaskCompletionCallback callback) {
      vcSubsystem.revertToSnapshot(snapshotMoId, callback);
   }

   @Override
   public void revertToCurrentSnapshot(String vmMoId, VcTaskCompletionCallback callback) {
      vcSubsystem.revertToCurrentSnapshot(vmMoId, callback);
   }

   /**
    * Takes this package's VirtualDisk type, which is not the com.vmware.vim25hic.VirtualDisk that
    * getVMDisks returns.
    */
   @Override
   public void addDisks(String vmMoId, VirtualDisk[] disks, VcTaskCompletionCallback callback) {
      vcSubsystem.addDisks(vmMoId, disks, callback);
   }

   /**
    * Lookup by name; besides the VC exceptions it declares CPInvalidParameterException.
    */
   @Override
   public String getVmMoId(String name) throws CPVcSubsystemException, CPVcException, CPInvalidParameterException {
      return vcSubsystem.getVmMoId(name);
   }

   /**
    * The blocking flag goes through unchanged; this layer adds no waiting of its own.
    */
   @Override
   public String getVmBiosUuid(String vmMoId, boolean blocking) throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
      return vcSubsystem.getVmBiosUuid(vmMoId, blocking);
   }

   /**
    * Returns this package's VirtualMachine, while getVirtualMachineByMoid further down returns the
    * cache type CPVirtualMachine; this one also declares CPInvalidParentVmException.
    */
   @Override
   public VirtualMachine getVirtualMachine(String vmMoId) throws CPInvalidParentVmException, CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
      return vcSubsystem.getVirtualMachine(vmMoId);
   }

   /**
    * Disks are named by integer device keys, and isLinked is passed as given.
    */
   @Override
   public void removeDisks(String vmMoId, Collection<Integer> virtualDiskKeys, boolean isLinked, VcTaskCompletionCallback callback) {
      vcSubsystem.removeDisks(vmMoId, virtualDiskKeys, isLinked, callback);
   }

   /**
    * powerOn takes a host moid, while powerOff below takes only the VM moid; both report through
    * callback.
    */
   @Override
   public void powerOn(String vmMoId, String hostMoId, VcTaskCompletionCallback callback) {
      vcSubsystem.powerOn(vmMoId, hostMoId, callback);
   }

   @Override
   public void powerOff(String vmMoId, VcTaskCompletionCallback callback) {
      vcSubsystem.powerOff(vmMoId, callback);
   }

   /**
    * Takes no callback, so the caller learns nothing beyond a normal return or a thrown exception;
    * rebootGuest below works the same way.
    */
   @Override
   public void shutdownGuest(String vmMoId) throws CPVcSubsystemException, CPVcException {
      vcSubsystem.shutdownGuest(vmMoId);
   }

   @Override
   public void rebootGuest(String vmMoId) throws CPVcSubsystemException, CPVcException {
      vcSubsystem.rebootGuest(vmMoId);
   }

   /**
    * Synchronous check; waitForPowerOff below is the callback form and passes pollInterval through
    * unchanged.
    */
   @Override
   public boolean isVmPoweredOff(String vmMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.isVmPoweredOff(vmMoId);
   }

   @Override
   public void waitForPowerOff(String vmMoId, VcTaskCompletionCallback callback, long pollInterval) {
      vcSubsystem.waitForPowerOff(vmMoId, callback, pollInterval);
   }

   /**
    * The map from the subsystem is returned as is, keyed by the VM moids asked for.
    */
   @Override
   public Map<String, CPVirtualMachine.VmRuntimeProperties> getVmsRuntimePropertiesMap(Set<String> vmMoIds, List<String> properties) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getVmsRuntimePropertiesMap(vmMoIds, properties);
   }

   /**
    * The parameter is named vmMoId; the moid goes to the subsystem without any type check here.
    */
   @Override
   public void destroyEntity(String vmMoId, VcTaskCompletionCallback callback) {
      vcSubsystem.destroyEntity(vmMoId, callback);
   }

   @Override
   public void setMachineDotId(String vmMoId, String machineDotId, VcTaskCompletionCallback callback) {
      vcSubsystem.setMachineDotId(vmMoId, machineDotId, callback);
   }

   /**
    * The layout comes back as the VcType.VmFileLayout the subsystem builds; this layer does not
    * touch it.
    */
   @Override
   public VcType.VmFileLayout getVmFileLayout(String vmMoId) throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
      return vcSubsystem.getVmFileLayout(vmMoId);
   }

   @Override
   public String datastoreMoIdToName(String datastoreMoId) throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
      return vcSubsystem.datastoreMoIdToName(datastoreMoId);
   }

   /**
    * Name lookup restricted to one MoType; getMoIdsInAFolder below narrows it to a folder and can
    * return several moids.
    */
   @Override
   public String getMoId(String name, MoType type) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getMoId(name, type);
   }

   @Override
   public String[] getMoIdsInAFolder(String folderMoId, String name, MoType type) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getMoIdsInAFolder(folderMoId, name, type);
   }

   /**
    * Returns moid and type together as a VcType.MOR; declares CPInvalidParameterException besides
    * the VC exceptions.
    */
   @Override
   public VcType.MOR getMoIdAndType(String argumentMoId) throws CPInvalidParameterException, CPVcSubsystemException, CPVcException {
      return vcSubsystem.getMoIdAndType(argumentMoId);
   }

   @Override
   public String getDatacenter(String moId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getDatacenter(moId);
   }

   /**
    * The lookups from here on return cache types such as CPDatacenter and CPResourcePool rather
    * than vim25hic objects.
    */
   @Override
   public CPDatacenter getDatacenterByMoid(String dcMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getDatacenterByMoid(dcMoId);
   }

   @Override
   public List<CPResourcePool> getResourcePoolsByDatacenter(String dcMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getResourcePoolsByDatacenter(dcMoId);
   }

   @Override
   public CPResourcePool getResourcePoolByMoid(String rpMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getResourcePoolByMoid(rpMoId);
   }

   @Override
   public CPComputeResource getComputeResourceByMoid(String ccrMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getComputeResourceByMoid(ccrMoId);
   }

   @Override
   public List<CPDatastore> getDatastores() throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getDatastores();
   }

   @Override
   public List<CPDatastore> getDatastoresInCluster(String clusterMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getDatastoresInCluster(clusterMoId);
   }

   @Override
   public List<CPDatastore> getDatastoresByMoids(Set<String> datastoreMoIds) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getDatastoresByMoids(datastoreMoIds);
   }

   @Override
   public List<CPDatastore> getDatastoresByDatacenter(String datacenterMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getDatastoresByDatacenter(datacenterMoId);
   }

   @Override
   public List<CPDvsPortGroup> getAllDvsPortGroups() throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getAllDvsPortGroups();
   }

   @Override
   public List<CPDvsPortGroup> getDvsPortGroupsByDatacenter(String datacenterMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getDvsPortGroupsByDatacenter(datacenterMoId);
   }

   /**
    * Synchronous and void, with no callback, unlike searchDatastore below, which reports through
    * callback.
    */
   @Override
   public void makeDirectory(String datacenterMoId, String directory) throws CPVcSubsystemException, CPVcException {
      vcSubsystem.makeDirectory(datacenterMoId, directory);
   }

   @Override
   public void searchDatastore(String browserMoId, String datastorePath, String fileName, VcTaskCompletionCallback callback) {
      vcSubsystem.searchDatastore(browserMoId, datastorePath, fileName, callback);
   }

   /**
    * Generic: T comes from valueType, so passing String.class makes the call return a String.
    */
   @Override
   public <T> T getSingleProperty(String objectId, MoType objectType, String propName, Class<T> valueType) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getSingleProperty(objectId, objectType, propName, valueType);
   }

   /**
    * Returns the raw vim25hic ObjectContent array for the given ids and property names.
    */
   @Override
   public ObjectContent[] getObjectContents(Set<String> objectIds, MoType objectType, String[] props) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getObjectContents(objectIds, objectType, props);
   }

   @Override
   public String getMoRefProperty(String objectId, MoType objectType, String propName) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getMoRefProperty(objectId, objectType, propName);
   }

   @Override
   public Collection<String> getVirtualDiskDescrFiles(String vmMoId) throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
      return vcSubsystem.getVirtualDiskDescrFiles(vmMoId);
   }

   /**
    * Method ids are passed as a String array; disableEntityMethods below takes the same form.
    */
   @Override
   public void enableEntityMethods(String moId, String[] methodIdList) throws CPVcSubsystemException, CPVcException {
      vcSubsystem.enableEntityMethods(moId, methodIdList);
   }

   @Override
   public void disableEntityMethods(String moId, String[] methodIdList) throws CPVcSubsystemException, CPVcException {
      vcSubsystem.disableEntityMethods(moId, methodIdList);
   }

   /**
    * Synchronous, returning the subsystem's String result; moveIntoFolder below is the callback
    * form and takes an array of entity moids.
    */
   @Override
   public String createFolder(String name, String parentFolderMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.createFolder(name, parentFolderMoId);
   }

   @Override
   public void moveIntoFolder(String folderMoId, String[] entitiesMoId, VcTaskCompletionCallback callback) {
      vcSubsystem.moveIntoFolder(folderMoId, entitiesMoId, callback);
   }

   /**
    * Returns a VcType.MOR, so the caller gets the child's type as well as its moid.
    */
   @Override
   public VcType.MOR findChild(String parentMoId, String name) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.findChild(parentMoId, name);
   }

   /**
    * Only forwards; the subsystem field stays set after this call.
    */
   @Override
   public void shutdown() {
      vcSubsystem.shutdown();
   }

   @Override
   public void reconfigVm(String vmMoId, VirtualMachineConfigSpec vmConfigSpec, VcTaskCompletionCallback callback) {
      vcSubsystem.reconfigVm(vmMoId, vmConfigSpec, callback);
   }

   /**
    * Takes a VirtualMachine object rather than a moid string, although the parameter is named
    * vmMoId, and passes it on as is.
    */
   @Override
   public void upgradeVm(VirtualMachine vmMoId, String targetVersion, VcTaskCompletionCallback callback) {
      vcSubsystem.upgradeVm(vmMoId, targetVersion, callback);
   }

   @Override
   public void relocateVm(String vmMoId, String poolMoId, VcTaskCompletionCallback callback) {
      vcSubsystem.relocateVm(vmMoId, poolMoId, callback);
   }

   /**
    * Keyed by resource pool moid and guest id; the VmConfigOptions result is returned untouched.
    */
   @Override
   public VmConfigOptions queryConfigOption(String resourcePoolMoId, String guestId) throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
      return vcSubsystem.queryConfigOption(resourcePoolMoId, guestId);
   }

   @Override
   public VcType.PoolHostDatastoreMap getPoolHostDatastoreMap(Collection<String> poolMoIds) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getPoolHostDatastoreMap(poolMoIds);
   }

   @Override
   public void reloadVm(String vmMoId) throws CPVcSubsystemException, CPVcException {
      vcSubsystem.reloadVm(vmMoId);
   }

   @Override
   public String getVmFolder(String vmMoId) throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
      return vcSubsystem.getVmFolder(vmMoId);
   }

   /**
    * Returns void, so any answer has to come through callback.
    */
   @Override
   public void getDiskControllerType(String vmMoId, String diskName, VcTaskCompletionCallback callback) {
      vcSubsystem.getDiskControllerType(vmMoId, diskName, callback);
   }

   /**
    * Counts come back as plain ints from the subsystem.
    */
   @Override
   public int getNumVirtualDisksOfSnapshot(String vmMoId, String snapshotMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getNumVirtualDisksOfSnapshot(vmMoId, snapshotMoId);
   }

   @Override
   public int getSnapshotNicsCount(String vmMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getSnapshotNicsCount(vmMoId);
   }

   @Override
   public CPSnapshot getSnapshotByMoid(String snapshotMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getSnapshotByMoid(snapshotMoId);
   }

   @Override
   public List<SnapshotTree> getSnapshotsByVmMoid(String vmMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getSnapshotsByVmMoid(vmMoId);
   }

   /**
    * Returns the vim25hic VirtualDisk array, while getAllDisksForVm below returns the wider
    * VirtualDevice array.
    */
   @Override
   public com.vmware.vim25hic.VirtualDisk[] getVMDisks(String vmMoId) throws CPVcSubsystemException, CPVcException, CPVirtualDiskException {
      return vcSubsystem.getVMDisks(vmMoId);
   }

   @Override
   public VirtualDevice[] getAllDisksForVm(String vmMoId) throws CPVcSubsystemException, CPVcException, CPVirtualDiskException {
      return vcSubsystem.getAllDisksForVm(vmMoId);
   }

   /**
    * Unlike the two calls above, it declares no checked exception.
    */
   @Override
   public VirtualDevice getDiskFromVm(String vmMoId, String deviceId) {
      return vcSubsystem.getDiskFromVm(vmMoId, deviceId);
   }

   /**
    * enableCbrc is passed as given; declares CPInvalidParentVmException besides the VC exceptions,
    * and the task result comes through callback.
    */
   @Override
   public void enableCbrcOnVm(String vmMoId, boolean enableCbrc, VcTaskCompletionCallback callback) throws CPVcSubsystemException, CPVcException, CPInvalidParentVmException {
      vcSubsystem.enableCbrcOnVm(vmMoId, enableCbrc, callback);
   }

   /**
    * Declares the raw vim25hic RuntimeFaultFaultMsg, as disableMemoryAlarm does, so callers see
    * that fault type and not only CP exceptions.
    */
   @Override
   public List<CbrcDigestInfoResult> queryDigestInfo(List<CbrcDeviceSpec> spec) throws CPVcConnectionException, CPInternalErrorException, RuntimeFaultFaultMsg {
      return vcSubsystem.queryDigestInfo(spec);
   }

   /**
    * The callback comes before the device spec list; childType is a VcConstants.VMForkChildType
    * passed as given.
    */
   @Override
   public void createForkClone(String name, String parentVmMoId, String hostMoId, String resourcePoolMoId, String folderMoId, List<OptionValue> configOptions, VcConstants.VMForkChildType childType, VcTaskCompletionCallback callback, List<VirtualDeviceConfigSpec> list) {
      vcSubsystem.createForkClone(name, parentVmMoId, hostMoId, resourcePoolMoId, folderMoId, configOptions, childType, callback, list);
   }

   @Override
   public boolean isParentVmTemplate(String parentVmMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.isParentVmTemplate(parentVmMoId);
   }

   /**
    * Three ways to reach one CPVirtualMachine: by moid, by clone UUID or by instance UUID.
    */
   @Override
   public CPVirtualMachine getVirtualMachineByMoid(String vmMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getVirtualMachineByMoid(vmMoId);
   }

   @Override
   public List<CPOpaqueNetwork> getAllOpaqueNetworks() throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getAllOpaqueNetworks();
   }

   @Override
   public CPOpaqueNetwork getOpaqueNetworkByMoid(String networkMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getOpaqueNetworkByMoid(networkMoId);
   }

   @Override
   public CPOpaqueNetwork getOpaqueNetworkByNetworkId(String networkId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getOpaqueNetworkByNetworkId(networkId);
   }

   @Override
   public CPVirtualMachine getVirtualMachineByCloneUUID(String uuid) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getVirtualMachineByCloneUUID(uuid);
   }

   @Override
   public CPVirtualMachine getVirtualMachineByInstanceUUID(String uuid) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getVirtualMachineByInstanceUUID(uuid);
   }

   /**
    * Neither folder call declares a checked exception; the second takes CPFolder objects rather
    * than moids.
    */
   @Override
   public List<CPVirtualMachine> getAllVirtualMachinesByFolder(String folderMoId) {
      return vcSubsystem.getAllVirtualMachinesByFolder(folderMoId);
   }

   @Override
   public List<CPVirtualMachine> getAllVirtualMachinesForFolders(List<CPFolder> folders) {
      return vcSubsystem.getAllVirtualMachinesForFolders(folders);
   }

   /**
    * Filters by pool moid, InternalVmType and OS version string together.
    */
   @Override
   public List<CPVirtualMachine> getMatchingInternalVirtualMachines(String poolMoId, InternalVmType cvmType, String osVersion) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getMatchingInternalVirtualMachines(poolMoId, cvmType, osVersion);
   }

   @Override
   public CPFolder getFolderByMoid(String folderMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getFolderByMoid(folderMoId);
   }

   /**
    * Takes the same single moid as getFolderByMoid; any difference between the two lies in the
    * subsystem.
    */
   @Override
   public CPFolder refreshAndGetFolderByMoid(String folderMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.refreshAndGetFolderByMoid(folderMoId);
   }

   @Override
   public List<CPFolder> getAllFolders() throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getAllFolders();
   }

   @Override
   public List<CPFolder> getFoldersInDatacenter(String datacenterMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getFoldersInDatacenter(datacenterMoId);
   }

   @Override
   public List<CPFolder> getAllFoldersByName(String folderName) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getAllFoldersByName(folderName);
   }

   @Override
   public CPFolder getFolderForRPByName(String resourcePoolMoId, String folderName) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getFolderForRPByName(resourcePoolMoId, folderName);
   }

   @Override
   public List<CPFolder> getFolderForAllDCs(String folderName) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getFolderForAllDCs(folderName);
   }

   @Override
   public String getRootFolderForVMC(String vmc) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getRootFolderForVMC(vmc);
   }

   /**
    * The cache update calls return nothing and declare no checked exception, except
    * updatePrimeIdInCache, which declares the VC exceptions.
    */
   @Override
   public void removeVMFromCache(String moId) {
      vcSubsystem.removeVMFromCache(moId);
   }

   @Override
   public void updateVmUuidsAndNameInCache(String vmMoId, String vmUuid, String vmCloneUuid, String vmName) {
      vcSubsystem.updateVmUuidsAndNameInCache(vmMoId, vmUuid, vmCloneUuid, vmName);
   }

   @Override
   public void updateVmNetworksInCache(String vmMoId, String[] vmNetworks) {
      vcSubsystem.updateVmNetworksInCache(vmMoId, vmNetworks);
   }

   @Override
   public void updateVmUuidInCache(String vmMoId, String uuid) {
      vcSubsystem.updateVmUuidInCache(vmMoId, uuid);
   }

   @Override
   public void updateVmFolderInCache(String vmMoId, String newFolderMoId) {
      vcSubsystem.updateVmFolderInCache(vmMoId, newFolderMoId);
   }

   @Override
   public void updatePrimeIdInCache(String vmMoId, String primeId) throws CPVcSubsystemException, CPVcException {
      vcSubsystem.updatePrimeIdInCache(vmMoId, primeId);
   }

   /**
    * The host lookups from here on return CPHost cache objects.
    */
   @Override
   public CPHost getHostByMoid(String hostMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getHostByMoid(hostMoId);
   }

   @Override
   public List<CPHost> getAllHostsInResourcePool(String resourcePoolMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getAllHostsInResourcePool(resourcePoolMoId);
   }

   /**
    * Takes a CPComputeResource object, not a cluster moid.
    */
   @Override
   public List<CPHost> getAllHostsInCluster(CPComputeResource cluster) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getAllHostsInCluster(cluster);
   }

   @Override
   public List<CPHost> getAllHosts() throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getAllHosts();
   }

   @Override
   public List<CPHost> getAllNonMaintenanceHosts() throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getAllNonMaintenanceHosts();
   }

   @Override
   public List<CPHost> getAllNonMaintenanceHostsInResourcePool(String resourcePoolMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getAllNonMaintenanceHostsInResourcePool(resourcePoolMoId);
   }

   /**
    * Neither cluster lookup declares a checked exception.
    */
   @Override
   public CPComputeResource getClusterForResourcePool(String poolMoId) {
      return vcSubsystem.getClusterForResourcePool(poolMoId);
   }

   @Override
   public CPComputeResource getClusterForHost(String hostMoId) {
      return vcSubsystem.getClusterForHost(hostMoId);
   }

   @Override
   public CPDatastore getDatastoreByMoid(String datastoreMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getDatastoreByMoid(datastoreMoId);
   }

   @Override
   public CPDatastoreCluster getDatastoreClusterByMoid(String datastoreClusterMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getDatastoreClusterByMoid(datastoreClusterMoId);
   }

   @Override
   public List<CPNetwork> getAllNetworks() throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getAllNetworks();
   }

   @Override
   public List<CPNetwork> getNetworksInDatacenter(String datacenterMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getNetworksInDatacenter(datacenterMoId);
   }

   @Override
   public List<CPNetwork> getNetworksInCluster(String clusterMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getNetworksInCluster(clusterMoId);
   }

   @Override
   public List<CPNetwork> getNetworksByMoids(Set<String> networkMoIds) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getNetworksByMoids(networkMoIds);
   }

   @Override
   public CPNetwork getNetworkByMoid(String networkMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getNetworkByMoid(networkMoId);
   }

   @Override
   public CPDvs getDvsByMoid(String dvsMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getDvsByMoid(dvsMoId);
   }

   /**
    * Both reservation calls return the subsystem's boolean unchanged.
    */
   @Override
   public boolean reserveVmUuid(String uuid) {
      return vcSubsystem.reserveVmUuid(uuid);
   }

   @Override
   public boolean unreserveVmUuid(String uuid) {
      return vcSubsystem.unreserveVmUuid(uuid);
   }

   /**
    * The async form returns a boolean, while addVmsToCacheSync below returns a CPVirtualMachine;
    * both take an inventory path.
    */
   @Override
   public boolean addVmsToCacheAsync(String inventoryPath, String uri) {
      return vcSubsystem.addVmsToCacheAsync(inventoryPath, uri);
   }

   @Override
   public CPVirtualMachine addVmsToCacheSync(String inventoryPath) {
      return vcSubsystem.addVmsToCacheSync(inventoryPath);
   }

   /**
    * Declares the broad CPException, so callers must handle every CP exception type here.
    */
   @Override
   public InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink getBestLink(List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> links, String poolMoId, String vmName, InternalVmViewGenerator.LinkFilter linkFilter, boolean isReserved) throws CPException {
      return vcSubsystem.getBestLink(links, poolMoId, vmName, linkFilter, isReserved);
   }

   /**
    * Declares no checked exception, unlike getBestLink above.
    */
   @Override
   public InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd getBestDSLinkForReplicaTiering(List<InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd> backingDatastoreLinks, CPVirtualMachine replica, InternalVmViewGenerator.ExistingInternalVmView.HostLinkEnd hostLinkEnd, String vmcId, boolean isReserved) {
      return vcSubsystem.getBestDSLinkForReplicaTiering(backingDatastoreLinks, replica, hostLinkEnd, vmcId, isReserved);
   }

   @Override
   public CPNetwork getBestNetwork(List<CPNetwork> networks) {
      return vcSubsystem.getBestNetwork(networks);
   }

   @Override
   public CPDatastore getBestDatastore(String[] datastoreMoIds) {
      return vcSubsystem.getBestDatastore(datastoreMoIds);
   }

   /**
    * Takes a CPVirtualMachine besides the datastore moids, and declares the VC exceptions that
    * getBestDatastore does not.
    */
   @Override
   public CPDatastore getBestDatastoreReserved(String[] datastoreMoIds, CPVirtualMachine vm) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getBestDatastoreReserved(datastoreMoIds, vm);
   }

   @Override
   public String getBestGPUHostForPowerOn(List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> links, CPVirtualMachine vm, InternalVmViewGenerator.LinkFilter linkFilter, Set<String> hostsAfterSettingReserved) throws CPException {
      return vcSubsystem.getBestGPUHostForPowerOn(links, vm, linkFilter, hostsAfterSettingReserved);
   }

   /**
    * Takes the CPNetwork object itself, not its moid, and returns the subsystem's boolean.
    */
   @Override
   public boolean reservePortOnCache(CPNetwork network) {
      return vcSubsystem.reservePortOnCache(network);
   }

   @Override
   public boolean unreservePortOnCache(CPNetwork network) {
      return vcSubsystem.unreservePortOnCache(network);
   }

   /**
    * Returns a map from each CPVirtualMachine to a set of CPVirtualMachines, exactly as the
    * subsystem builds it.
    */
   @Override
   public Map<CPVirtualMachine, Set<CPVirtualMachine>> findAllUnusedInternalVms(String folderMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.findAllUnusedInternalVms(folderMoId);
   }

   @Override
   public List<String> findAllUnusedInternalTemplates(String folderMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.findAllUnusedInternalTemplates(folderMoId);
   }

   /**
    * Nested result: pool-level keys, each mapping to a map of string sets.
    */
   @Override
   public Map<String, Map<String, Set<String>>> findAllMovedInternalVms(String poolId) throws CPException {
      return vcSubsystem.findAllMovedInternalVms(poolId);
   }

   @Override
   public boolean isReplicaUnused(String replicaMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.isReplicaUnused(replicaMoId);
   }

   @Override
   public boolean isParentUnused(String parentMoId, String replicaMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.isParentUnused(parentMoId, replicaMoId);
   }

   @Override
   public boolean isInternalTemplateUnused(String internalTemplateMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.isInternalTemplateUnused(internalTemplateMoId);
   }

   @Override
   public Set<String> findMatchingReplicasForIT(String internalTemplateMoId, String poolMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.findMatchingReplicasForIT(internalTemplateMoId, poolMoId);
   }

   @Override
   public Set<String> findAllParentVmsForHost(String vmcId, String hostMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.findAllParentVmsForHost(vmcId, hostMoId);
   }

   @Override
   public Set<String> findAllParentVmsForHosts(String vmcId, Set<String> resultHosts) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.findAllParentVmsForHosts(vmcId, resultHosts);
   }

   /**
    * Declares plain Exception, so callers must catch or declare Exception; the narrower types
    * listed beside it add nothing for the compiler.
    */
   @Override
   public CustomFieldDef createCustomFieldForHostIfNeeded(String fieldName) throws Exception, CPVcSubsystemException, CPVcException {
      return vcSubsystem.createCustomFieldForHostIfNeeded(fieldName);
   }

   @Override
   public CustomFieldDef createCustomFieldForClusterIfNeeded(String fieldName) throws Exception, CPVcSubsystemException, CPVcException {
      return vcSubsystem.createCustomFieldForClusterIfNeeded(fieldName);
   }

   /**
    * The field is named by its int key.
    */
   @Override
   public void setCustomField(String moId, int key, String value) throws Exception, CPVcException {
      vcSubsystem.setCustomField(moId, key, value);
   }

   /**
    * Also declares plain Exception, so callers must catch or declare Exception.
    */
   @Override
   public int getFreePortCount(String portGroupKey, String dvsUuid) throws CPVcConnectionException, Exception {
      return vcSubsystem.getFreePortCount(portGroupKey, dvsUuid);
   }

   @Override
   public void updateDisabledMethodsInCache(MoType entityType, String moId, String[] disabledMethods) {
      vcSubsystem.updateDisabledMethodsInCache(entityType, moId, disabledMethods);
   }

   /**
    * forceRefresh goes through as given; declares CPInvalidParameterException besides the VC
    * exceptions.
    */
   @Override
   public String[] getDisabledMethodsByMoid(MoType entityType, String moId, boolean forceRefresh) throws CPVcSubsystemException, CPVcException, CPInvalidParameterException {
      return vcSubsystem.getDisabledMethodsByMoid(entityType, moId, forceRefresh);
   }

   @Override
   public CPFolder getInventoryRoot() throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getInventoryRoot();
   }

   @Override
   public void updateVmDebugStateInCache(String vmMoId, String debugState) {
      vcSubsystem.updateVmDebugStateInCache(vmMoId, debugState);
   }

   /**
    * Declares no checked exception, while getVcVersionRealtime further down declares connection
    * and internal errors.
    */
   @Override
   public VcVersion getVcVersion() {
      return vcSubsystem.getVcVersion();
   }

   @Override
   public void removeFolderFromCache(String folderMoId) {
      vcSubsystem.removeFolderFromCache(folderMoId);
   }

   /**
    * cloneMoId comes just before the callback; the other arguments reach the subsystem as given.
    */
   @Override
   public void createInstantClone(String name, String parentVmMoId, String hostMoId, String poolMoId, String folderMoId, List<OptionValue> configOptions, List<VirtualDeviceConfigSpec> list, String cloneMoId, VcTaskCompletionCallback callback) {
      vcSubsystem.createInstantClone(name, parentVmMoId, hostMoId, poolMoId, folderMoId, configOptions, list, cloneMoId, callback);
   }

   @Override
   public boolean isVmFrozen(String vmMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.isVmFrozen(vmMoId);
   }

   /**
    * The overload without a callback returns void and declares nothing, so the caller gets no
    * result from this call.
    */
   @Override
   public void reconfigureClusterTask(String mor, ClusterConfigSpecEx configSpecEx, VcTaskCompletionCallback callback) {
      vcSubsystem.reconfigureClusterTask(mor, configSpecEx, callback);
   }

   @Override
   public void reconfigureClusterTask(String mor, ClusterConfigSpecEx configSpecEx) {
      vcSubsystem.reconfigureClusterTask(mor, configSpecEx);
   }

   /**
    * The cluster is given as a moid String named mor.
    */
   @Override
   public ClusterConfigInfo getClusterConfigInfo(String mor) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getClusterConfigInfo(mor);
   }

   /**
    * Only the power-on form takes isParentVm.
    */
   @Override
   public void commitVGpuSlotsForPowerOn(String vmMoId, String hostMoId, String instanceId, boolean isParentVm) {
      vcSubsystem.commitVGpuSlotsForPowerOn(vmMoId, hostMoId, instanceId, isParentVm);
   }

   @Override
   public void commitVGpuSlotsForPowerOff(String vmMoId, String hostMoId, String instanceId) {
      vcSubsystem.commitVGpuSlotsForPowerOff(vmMoId, hostMoId, instanceId);
   }

   /**
    * The method name is spelled as the interface declares it; both flags go through unchanged.
    */
   @Override
   public void updateEnteringMaintenaceModeStatus(String hostMoId, boolean isEnlisted, boolean isCustomerRequested) {
      vcSubsystem.updateEnteringMaintenaceModeStatus(hostMoId, isEnlisted, isCustomerRequested);
   }

   /**
    * Both return Sets and declare no checked exception.
    */
   @Override
   public Set<CPComputeResource> getAllClusterComputeResources() {
      return vcSubsystem.getAllClusterComputeResources();
   }

   @Override
   public Set<CPResourcePool> getAllResourcePoolsInCluster(String clusterMoId) {
      return vcSubsystem.getAllResourcePoolsInCluster(clusterMoId);
   }

   /**
    * Getter and setter for the BigInteger feature set, both answered by the subsystem.
    */
   @Override
   public BigInteger getFeatureSet() {
      return vcSubsystem.getFeatureSet();
   }

   @Override
   public void setFeatureSet(BigInteger featureSet) {
      vcSubsystem.setFeatureSet(featureSet);
   }

   /**
    * Takes a vim25hic MethodFault as is.
    */
   @Override
   public void handleMONF(MethodFault fault) {
      vcSubsystem.handleMONF(fault);
   }

   @Override
   public void reconfigReplicaForIT(String internalTemplateMoId, String replicaMoId) throws CPVcSubsystemException, CPVcException {
      vcSubsystem.reconfigReplicaForIT(internalTemplateMoId, replicaMoId);
   }

   /**
    * Callback-based, but also declares CPVcConnectionException, so a failure can be thrown before
    * any callback.
    */
   @Override
   public void getKmipClustersCheckStatus(VcTaskCompletionCallback callback) throws CPVcConnectionException {
      vcSubsystem.getKmipClustersCheckStatus(callback);
   }

   /**
    * Read from the subsystem, not from a field here; this class keeps no copy of the constructor's
    * config.
    */
   @Override
   public VimClientConfig getVcConfig() {
      return vcSubsystem.getVcConfig();
   }

   /**
    * Compute policies are set and read through the subsystem.
    */
   @Override
   public void setComputePolicies(Set<ComputePolicy> computePolicies) {
      vcSubsystem.setComputePolicies(computePolicies);
   }

   @Override
   public Set<ComputePolicy> getComputePolicies() {
      return vcSubsystem.getComputePolicies();
   }

   @Override
   public void updateVmRootSnapshot(String vmmoId, String vmcSnapshotMoId) {
      vcSubsystem.updateVmRootSnapshot(vmmoId, vmcSnapshotMoId);
   }

   /**
    * Declares only CPVcException.
    */
   @Override
   public CustomizationSpec getVMCustomizationSpec(String customizationSpecName) throws CPVcException {
      return vcSubsystem.getVMCustomizationSpec(customizationSpecName);
   }

   @Override
   public void customizeVm(String vmMoId, CustomizationSpec customSpec, VcTaskCompletionCallback vcTaskCompletionCallback) throws CPVcSubsystemException, CPVcException {
      vcSubsystem.customizeVm(vmMoId, customSpec, vcTaskCompletionCallback);
   }

   @Override
   public void disableMemoryAlarm(String macAddress) throws CPVcConnectionException, RuntimeFaultFaultMsg {
      vcSubsystem.disableMemoryAlarm(macAddress);
   }

   @Override
   public List<CustomizationSpecInfo> getCustomizationSpecInfo() throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getCustomizationSpecInfo();
   }

   @Override
   public List<CPDatacenter> getAllDatacenters() throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getAllDatacenters();
   }

   /**
    * Declares CPVapiException as well, as getAllVirtualMachinesWithTags does.
    */
   @Override
   public Set<CPVirtualMachine> getAllMasterVirtualMachines(Set<String> cpVms) throws CPVcSubsystemException, CPVcException, CPVapiException {
      return vcSubsystem.getAllMasterVirtualMachines(cpVms);
   }

   /**
    * The same call that cm() makes.
    */
   @Override
   public CacheManager getCacheManager() {
      return vcSubsystem.getCacheManager();
   }

   @Override
   public List<CPComputeResource> getClustersInDatacenter(String datacenterMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getClustersInDatacenter(datacenterMoId);
   }

   @Override
   public VcVersion getVcVersionRealtime() throws CPVcConnectionException, CPInternalErrorException {
      return vcSubsystem.getVcVersionRealtime();
   }

   @Override
   public Set<CPVirtualMachine> getVirtualMachinesForTemplate(String templateMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getVirtualMachinesForTemplate(templateMoId);
   }

   @Override
   public Set<CPVirtualMachine> getAllVirtualMachinesWithTags(Set<String> tagNames) throws CPVcSubsystemException, CPVcException, CPVapiException {
      return vcSubsystem.getAllVirtualMachinesWithTags(tagNames);
   }

   @Override
   public String getVMwareToolsVersionStatus2(String masterMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getVMwareToolsVersionStatus2(masterMoId);
   }

   @Override
   public boolean isVMwareToolsOk(String masterMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.isVMwareToolsOk(masterMoId);
   }

   @Override
   public boolean isVMwareToolsRunning(String masterMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.isVMwareToolsRunning(masterMoId);
   }

   /**
    * Guest calls take a NamePasswordAuthentication and declare CpGuestException.
    */
   @Override
   public boolean pushGuestFile(String vmMoId, NamePasswordAuthentication auth, String srcFile, String destFile, boolean append) throws CpGuestException {
      return vcSubsystem.pushGuestFile(vmMoId, auth, srcFile, destFile, append);
   }

   /**
    * Returns the NamePasswordAuthentication type that the guest file and process calls take as
    * auth; declares no checked exception.
    */
   @Override
   public NamePasswordAuthentication setGuestVMAuth(String vmUsername, String vmPassword) {
      return vcSubsystem.setGuestVMAuth(vmUsername, vmPassword);
   }

   @Override
   public List<GuestFileInfo> listGuestFiles(String vmMoId, NamePasswordAuthentication auth, String filePath, int index, int maxResults) throws CpGuestException {
      return vcSubsystem.listGuestFiles(vmMoId, auth, filePath, index, maxResults);
   }

   @Override
   public boolean deleteGuestFile(String vmMoId, NamePasswordAuthentication auth, String deleteFilePath) throws CpGuestException {
      return vcSubsystem.deleteGuestFile(vmMoId, auth, deleteFilePath);
   }

   /**
    * The long it returns has the type of the pid parameters of listGuestProcesses and
    * terminateGuestProcess.
    */
   @Override
   public long startGuestProgram(String vmMoId, NamePasswordAuthentication userAuth, GuestProgramSpec spec) throws CpGuestException {
      return vcSubsystem.startGuestProgram(vmMoId, userAuth, spec);
   }

   @Override
   public List<GuestProcessInfo> listGuestProcesses(String vmMoId, NamePasswordAuthentication auth, List<Long> pids) throws CpGuestException {
      return vcSubsystem.listGuestProcesses(vmMoId, auth, pids);
   }

   @Override
   public boolean terminateGuestProcess(String vmMoId, NamePasswordAuthentication auth, long pid) throws CpGuestException {
      return vcSubsystem.terminateGuestProcess(vmMoId, auth, pid);
   }

   @Override
   public boolean createGuestDirectory(String vmMoId, NamePasswordAuthentication auth, String directoryPath, boolean createParentDirs) throws CpGuestException {
      return vcSubsystem.createGuestDirectory(vmMoId, auth, directoryPath, createParentDirs);
   }

   @Override
   public boolean deleteGuestDirectory(String vmMoId, NamePasswordAuthentication auth, String directoryPath, boolean recursive) throws CpGuestException {
      return vcSubsystem.deleteGuestDirectory(vmMoId, auth, directoryPath, recursive);
   }

   @Override
   public void promoteDisks(String moId, boolean isProtectedDisk, VcTaskCompletionCallback callbackInfo) throws CPVcSubsystemException, CPVcException {
      vcSubsystem.promoteDisks(moId, isProtectedDisk, callbackInfo);
   }

   /**
    * moveVirtualDisk below takes the same arguments plus destDatastoreId.
    */
   @Override
   public void copyVirtualDisk(String sourceName, String destName, boolean zeroEagerDisk, VcTaskCompletionCallback vcTaskCompletionCallback) throws CPInternalErrorException, CPVcSubsystemException, CPVcException {
      vcSubsystem.copyVirtualDisk(sourceName, destName, zeroEagerDisk, vcTaskCompletionCallback);
   }

   @Override
   public void removeAllSnapshots(String vmMoId, VcTaskCompletionCallback callback) {
      vcSubsystem.removeAllSnapshots(vmMoId, callback);
   }

   /**
    * The result is a ComputeOverrideSpec, not a cache object.
    */
   @Override
   public ComputeOverrideSpec getSnapshotComputeProperties(String snapshotMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getSnapshotComputeProperties(snapshotMoId);
   }

   @Override
   public List<SnapshotTree> getSnapshotsByVmUuid(String moId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.getSnapshotsByVmUuid(moId);
   }

   @Override
   public boolean isVsan2Datastore(String datastoreMoId) throws CPVcSubsystemException, CPVcException {
      return vcSubsystem.isVsan2Datastore(datastoreMoId);
   }

   @Override
   public void moveVirtualDisk(String sourceName, String destName, String destDatastoreId, boolean zeroEagerDisk, VcTaskCompletionCallback vcTaskCompletionCallback) throws CPInternalErrorException, CPVcSubsystemException, CPVcException {
      vcSubsystem.moveVirtualDisk(sourceName, destName, destDatastoreId, zeroEagerDisk, vcTaskCompletionCallback);
   }

   /*
    * IVcCache members that the VC subsystem does not declare.
    */

   private CacheManager cm() {
      // Asks the subsystem each time, just as getCacheManager does.
      return vcSubsystem.getCacheManager();
   }

   /**
    * Goes to the cache manager, not the subsystem; the declared VC exceptions come from that call.
    */
   @Override
   public void updateItUuidForReplicaVm(final String replicaMoid, final String itPrimaryId)
         throws CPVcSubsystemException, CPVcException {
      cm().updateItUuidForReplicaVm(replicaMoid, itPrimaryId);
   }
}
