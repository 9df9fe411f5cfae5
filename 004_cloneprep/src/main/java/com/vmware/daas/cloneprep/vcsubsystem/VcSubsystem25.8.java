package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.cache.CPOpaqueNetwork;
import com.vmware.daas.cloneprep.cache.CPSnapshot;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.cache.CacheManager;
import com.vmware.daas.cloneprep.cache.VirtualMachineHelper;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPInvalidParentVmException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.CPVirtualDiskException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.vcsubsystem.VcSubsystemLifecycle;
import com.vmware.vim25hic.ArrayOfCustomizationSpecInfo;
import com.vmware.vim25hic.ArrayOfVirtualDevice;
import com.vmware.vim25hic.CbrcDeviceSpec;
import com.vmware.vim25hic.CbrcDigestInfoResult;
import com.vmware.vim25hic.CustomizationSpec;
import com.vmware.vim25hic.CustomizationSpecInfo;
import com.vmware.vim25hic.CustomizationSpecItem;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualDeviceBackingInfo;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceFileBackingInfo;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25hic.VirtualMachineConfigInfo;
import com.vmware.vim25hic.VirtualMachineCreateChildSpec;
import com.vmware.vim25hic.VirtualMachineRelocateSpec;
import com.vmware.vim25hic.VirtualMachineRelocateSpecDiskLocator;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements IVcSubsystem on the vim25hic bindings. Lookups by moid, UUID or folder are served
 * from the CacheManager stores. Disk, config and customization queries read properties live from
 * VC. Clone, customize and CBRC operations start VC tasks through callVcMethodAsync and report
 * through the given callback.
 */
public class VcSubsystem25 extends VcSubsystemLifecycle implements IVcSubsystem {
   private static final CPLogger log = new CPLogger(VcSubsystem25.class);
   private final CacheManager cm;

   /**
    * Wraps a single VC call so callVcMethodAsync can run it. invoke may throw any exception; in
    * this class it always returns the MoRef of the started task.
    */
   public interface IVcMethodCall<T> {
      T invoke() throws Exception;
   }

   /**
    * Builds a relocate spec with one disk locator per parent disk, all placed on dsMoRef with the
    * same move type and delta format. Nothing partial is ever returned. A parent with no disks, or
    * a disk whose backing is not file-based, aborts the whole spec with
    * CPVcUnexpectedResultException.
    */
   protected VirtualMachineRelocateSpec constructVmRelocateSpecWithDiskLocator(String vmName,
                                                                              String vmMoId,
                                                                              ManagedObjectReference resourcePoolMoRef,
                                                                              ManagedObjectReference hostMoRef,
                                                                              ManagedObjectReference dsMoRef,
                                                                              String snapshotMoId,
                                                                              boolean isThinProvisioned,
                                                                              VirtualDisk.RelocateDiskMoveOptions diskMoveOptions,
                                                                              VirtualDisk.DeltaDiskFormat deltaDiskFormat,
                                                                              int grainSizeKb,
                                                                              boolean isTemplateBasedFC)
         throws CPVcSubsystemException, CPVcException {
      VirtualMachineRelocateSpec relocateSpec = new VirtualMachineRelocateSpec();
      assignVmRelocateSpecCommonProperties(
            relocateSpec, resourcePoolMoRef, hostMoRef, dsMoRef);

      // Get the source disks to pick up the path
      MoType moType = isTemplateBasedFC ? MoType.VIRTUAL_MACHINE : MoType.SNAPSHOT;
      // For a template-based fork clone the disks come from the VM's current config. Otherwise
      // they come from the snapshot, so the clone gets the disk layout as of that snapshot.
      String moId = isTemplateBasedFC ? vmMoId : snapshotMoId;

      com.vmware.vim25hic.ArrayOfVirtualDevice parentDevicesArray = getSingleProperty(moId, moType,
            "config.hardware.device", com.vmware.vim25hic.ArrayOfVirtualDevice.class);

      List<com.vmware.vim25hic.VirtualDevice> parentDevices = parentDevicesArray.getVirtualDevice();
      List<com.vmware.vim25hic.VirtualDisk> parentVcDisks = VirtualMachine.getVcDisks(parentDevices);

      if (parentVcDisks.size() > 0) {
         // Prepare relocate spec with disk locators and set disk backing
         List<VirtualMachineRelocateSpecDiskLocator> relocSpecDiskLocators = new ArrayList<>();
         for (com.vmware.vim25hic.VirtualDisk vcDisk : parentVcDisks) {
            VirtualMachineRelocateSpecDiskLocator diskLocator = new VirtualMachineRelocateSpecDiskLocator();
            diskLocator.setDatastore(dsMoRef);
            diskLocator.setDiskId(vcDisk.getKey());
            // The enum's toString() is sent as the move type string, so its constant names must
            // match the values VC accepts.
            diskLocator.setDiskMoveType(diskMoveOptions.toString());

            VirtualDiskFlatVer2BackingInfo diskLocatorBacking = new VirtualDiskFlatVer2BackingInfo();
            // Every locator is set to persistent mode, whatever mode the parent disk uses.
            diskLocatorBacking.setDiskMode("persistent");
            if (isThinProvisioned) {
               diskLocatorBacking.setThinProvisioned(true);
            }

            // Set linked clone spec
            if (deltaDiskFormat == null) {
               // A null format leaves the backing's delta format unset, which is what makes this a
               // full clone rather than a linked one.
               log.info("Creating a full clone: " + vmName);
            } else if (deltaDiskFormat == VirtualDisk.DeltaDiskFormat.nativeFormat) {
               diskLocatorBacking.setDeltaDiskFormat("nativeFormat");
               log.info("Creating a native linked clone: " + vmName);
            } else if (deltaDiskFormat == VirtualDisk.DeltaDiskFormat.seSparseFormat) {
               diskLocatorBacking.setDeltaDiskFormat("seSparseFormat");
               // Grain size is only sent for seSparse and is ignored for the other formats.
               diskLocatorBacking.setDeltaGrainSize(grainSizeKb);
               log.info("Creating a sesparse linked clone: " + vmName +
                        "  with grain size: " + grainSizeKb);
            } else {
               // Every non-null format other than native and seSparse lands here, so any new enum
               // value becomes a redo log clone unless it gets its own branch.
               diskLocatorBacking.setDeltaDiskFormat("redoLogFormat");
               log.info("Creating a redo log linked clone:" + vmName);
            }

            // Set the backing file name. Throw an exception if the backing is not of the expected type.
            VirtualDeviceFileBackingInfo backingInfo = vcDisk.getBacking() instanceof VirtualDeviceFileBackingInfo ?
                  (VirtualDeviceFileBackingInfo)vcDisk.getBacking() :
                  null;
            if (backingInfo != null) {
               diskLocatorBacking.setFileName(backingInfo.getFileName());
            } else {
               log.warn("Invalid VirtualDeviceBacking type: " + vcDisk.getBacking().getClass() +
                        " for a parent vm " + vmMoId + " and the disk key: " +
                        vcDisk.getKey() + ". The clone operation is aborted.");
               throw new CPVcUnexpectedResultException(
                     "Unexpected VirtualDeviceBacking type encountered.", getServiceUrl(), getServiceUsername());
            }
            diskLocator.setDiskBackingInfo(diskLocatorBacking);

            relocSpecDiskLocators.add(diskLocator);
         }
         // Locators are added only after every disk has passed the backing check, so a failure
         // leaves relocateSpec without disks.
         relocateSpec.getDisk().addAll(relocSpecDiskLocators);

      } else {
         log.warn("Missing parent vm disks for vm: " + vmMoId);
         throw new CPVcUnexpectedResultException("Missing parent vm disks.", getServiceUrl(), getServiceUsername());
      }
      return relocateSpec;
   }

   @Override
   public CPSnapshot getSnapshotByMoid(String snapshotMoId)
         throws CPVcSubsystemException, CPVcException {
      Assert.notNull(snapshotMoId, "Invalid snapshot MOId");
      // Every cache-backed getter calls ensureCacheInitialized before touching a store, so the
      // first lookup can pay the cost of filling the cache.
      ensureCacheInitialized();
      if (log.isDebugEnabled()) {
         log.debug("Getting snapshot object for moid " + snapshotMoId);
      }
      return cm.getSSStore().getSnapshot(snapshotMoId);
   }

   @Override
   public List<SnapshotTree> getSnapshotsByVmMoid(String vmMoid) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null.");
      ensureCacheInitialized();
      log.debug("Getting snapshot(s) object for vm: {}", vmMoid);
      return cm.getVmStore().getVirtualMachineByMoid(vmMoid).getVmSnapshots();
   }

   @Override
   public List<SnapshotTree> getSnapshotsByVmUuid(String vmUuid) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmUuid), "Vm moid cannot be null.");
      ensureCacheInitialized();
      log.debug("Getting snapshot(s) object for vm: {}", vmUuid);
      return cm.getVmStore().getVirtualMachineByInstanceUUID(vmUuid).getVmSnapshots();
   }

   @Override
   public com.vmware.vim25hic.VirtualDisk[] getVMDisks(String snapshotMoId)
         throws CPVcSubsystemException, CPVcException, CPVirtualDiskException {

      Assert.notNull(snapshotMoId, "Invalid snapshot MO Id");

      com.vmware.vim25hic.ArrayOfVirtualDevice devicesArray = getSingleProperty(snapshotMoId, MoType.VIRTUAL_MACHINE,
            "config.hardware.device", com.vmware.vim25hic.ArrayOfVirtualDevice.class);
      List<com.vmware.vim25hic.VirtualDevice> devices = devicesArray.getVirtualDevice();

      // Only the VirtualDisk entries among the devices are returned.
      return VirtualMachineHelper.getVcDisks(devices.toArray(new com.vmware.vim25hic.VirtualDevice[0]));
   }

   @Override
   public VirtualDevice[] getAllDisksForVm(String vmMoid)
         throws CPVcSubsystemException, CPVcException, CPVirtualDiskException {

      Assert.notNull(vmMoid, "Invalid VM moid");

      List<VirtualDevice> disks = new ArrayList<>();
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);

      VirtualMachineConfigInfo config = getSingleProperty(vmMor, "config", VirtualMachineConfigInfo.class);
      List<VirtualDevice> devices = new ArrayList<>();
      // A null config or hardware gives an empty array, not an exception.
      if (config != null && config.getHardware() != null) {
         devices = config.getHardware().getDevice();
      }

      // Iterate over all VM disks, identify only VMDKs and add them to the list
      for (VirtualDevice device : devices) {
         if (device instanceof com.vmware.vim25hic.VirtualDisk) {
            VirtualDeviceBackingInfo diskBacking = device.getBacking();

            // Only disks with flat ver2 backing are returned; disks with any other backing type
            // are left out.
            if (diskBacking instanceof VirtualDiskFlatVer2BackingInfo) {
               disks.add(device);
            }
         }
      }

      return disks.toArray(new VirtualDevice[disks.size()]);
   }

   /**
    * Return values differ by case: null when the VM has no flat disks or the disk lookup fails, an
    * empty new VirtualDevice when disks exist but none matches, and the matching device otherwise.
    * Callers must tell the last two apart.
    */
   @Override
   public VirtualDevice getDiskFromVm(String vmMoid, String name) {
      VirtualDevice disk = new VirtualDevice();
      try {
         // Get a list of all disks for the VM
         VirtualDevice[] devicesArr = getAllDisksForVm(vmMoid);
         if (devicesArr == null || devicesArr.length == 0) {
            log.debug("No virtual disks were found for VM {}", vmMoid);
            return null;
         }

         // Iterate over all disks and compare its name with the desired name.
         // If name is equal, return that disk - this call will return once the
         // desired disk is found, otherwise an empty VirtualDevice is returned
         for (VirtualDevice device : devicesArr) {
            VirtualDeviceBackingInfo diskBacking = device.getBacking();

            if (diskBacking instanceof VirtualDiskFlatVer2BackingInfo) {
               String diskPath = ((VirtualDiskFlatVer2BackingInfo) diskBacking).getFileName();
               // Only the part after the last "/" is compared, exactly and case-sensitively. For
               // example, "[ds1] vm1/vm1_2.vmdk" gives "vm1_2.vmdk", so a disk of that name in
               // another folder would also match.
               String diskName = diskPath.substring(diskPath.lastIndexOf("/") + 1);

               if (name.equals(diskName)) {
                  log.debug("Found disk {} on VM {}", diskName, vmMoid);
                  disk = device;
                  return disk;
               }
            }
         }

         return disk;
      } catch (CPVcSubsystemException | CPVcException | CPVirtualDiskException e) {
         log.debug("Failed to retrieve disks for VM with moid {}", vmMoid);
         return null;
      }
   }

   /**
    * Any failure, including a spec name that does not exist, surfaces as CPVcException carrying
    * the spec name. A successful call returns the spec, never null.
    */
   @Override
   public CustomizationSpec getVMCustomizationSpec(String specName) throws CPVcException {
      CustomizationSpec spec = null;
      Assert.notNull(specName, "VM Customization Spec name should not be null");
      try {
         ManagedObjectReference custSpecMgr = getCustManager();
         CustomizationSpecItem specItem = getService().getCustomizationSpec(custSpecMgr, specName);
         spec = specItem.getSpec();

      } catch (Exception e) {
         log.error("Failed to read customization spec", e.getMessage());
         throw new CPVcException("Failed to read customization spec " + specName,
                                   vimConfig.getServiceUrl(), vimConfig.getUsername());
      }

      return spec;
   }

   @Override
   public List<CustomizationSpecInfo> getCustomizationSpecInfo() throws CPVcSubsystemException, CPVcException {
      ManagedObjectReference custSpecMgr = getCustManager();
      ArrayOfCustomizationSpecInfo custSpecInfoArr = getSingleProperty(custSpecMgr,
            "info", ArrayOfCustomizationSpecInfo.class);
      // The list comes straight from the "info" property of the customization spec manager.
      return custSpecInfoArr.getCustomizationSpecInfo();
   }

   @Override
   public void customizeVm(String vmMoid, final CustomizationSpec spec, VcTaskCompletionCallback vcTaskCb) {
      Assert.notNull(vmMoid, "The vm moid should not be null");
      Assert.notNull(spec, "VM Customization Spec should not be null");
      Assert.notNull(vcTaskCb, "The VC task completion callback should not be null.");

      // The MoRef is built once and held final so the anonymous call can capture it.
      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);
      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke()
               throws Exception {
            return getService().customizeVMTask(vmMor, spec);
         }
      }, vcTaskCb, true, new VcOperationContext(VcOperationContext.VcOperation.CustomizeVm, vmMor));
   }

   /**
    * The disk list comes from the cached VM, not from a live read. One CbrcDeviceSpec is built per
    * disk, and a VM with no disks throws instead of starting an empty task. An empty moid is
    * rejected before the cache is touched.
    */
   @Override
   public void enableCbrcOnVm(String vmMoId, final boolean recompute, VcTaskCompletionCallback vcTaskCb)
         throws CPVcSubsystemException, CPVcException, CPInvalidParentVmException {

      if (StringUtils.isEmpty(vmMoId)) {
         throw new CPInternalErrorException(
               "Unexpected vmMoId value for EnableCbrcOnVm: empty");
      }

      CPVirtualMachine vm = getVirtualMachineByMoid(vmMoId);
      com.vmware.vim25hic.VirtualDisk[] vmVcDisks = VirtualMachineHelper.getVcDisks(vm.getDevices(null));
      if (vmVcDisks.length > 0) {
         final List<CbrcDeviceSpec> cbrcDeviceSpecs = new ArrayList<>();
         for (com.vmware.vim25hic.VirtualDisk vcDisk : vmVcDisks) {
            CbrcDeviceSpec deviceSpec = new CbrcDeviceSpec();
            deviceSpec.setDeviceKey(vcDisk.getKey());
            ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
            deviceSpec.setVm(vmMor);
            cbrcDeviceSpecs.add(deviceSpec);
         }
         callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
            @Override
            public ManagedObjectReference invoke()
                  throws Exception {
               // recompute chooses recomputeDigestTask. Otherwise configureDigestTask is used,
               // with the flags fixed as shown.
               if (recompute) {
                  return getService()
                        .recomputeDigestTask(getCbrcManager(), cbrcDeviceSpecs, true);
               } else {
                  return getService()
                        .configureDigestTask(getCbrcManager(), cbrcDeviceSpecs, true, false, false);
               }
            }
         }, vcTaskCb, true,
                           new VcOperationContext(VcOperationContext.VcOperation.ConfigureDigest, getCbrcManager()));
      } else {
         log.warn("EnableCbrcOnVm: missing parent vm disks for vm: " + vmMoId);
         throw new CPVcUnexpectedResultException("Enabling CBRC on vm with empty disks.", getServiceUrl(),
                                                   getServiceUsername());
      }
   }

   @Override
   public List<CbrcDigestInfoResult> queryDigestInfo(List<CbrcDeviceSpec> cbrcDeviceSpecs)
         throws CPVcConnectionException, CPInternalErrorException, RuntimeFaultFaultMsg {
      return getService().queryDigestInfo(getCbrcManager(), cbrcDeviceSpecs);
   }

   /**
    * Name, source moid, folder and callback are required; an empty one throws
    * CPInternalErrorException before anything is sent to VC. An empty datastore or resource pool
    * moid leaves that field null in the relocate spec. The result arrives only through vcTaskCb.
    */
   @Override
   public void createForkClone(String vmName,
                               String vmMoId,
                               String folderMoId,
                               String datastoreMoId,
                               String rpMoid,
                               List<OptionValue> extraConfigs,
                               final VcConstants.VMForkChildType childType,
                               VcTaskCompletionCallback vcTaskCb,
                               List<VirtualDeviceConfigSpec> devices) {
      if (StringUtils.isEmpty(vmName)) {
         throw new CPInternalErrorException(
               "Unexpected vm name value for createForkClone: empty");
      } else if (StringUtils.isEmpty(vmMoId)) {
         throw new CPInternalErrorException(
               "Unexpected vm mo-id value for createForkClone: empty");
      } else if (StringUtils.isEmpty(folderMoId)) {
         throw new CPInternalErrorException(
               "Unexpected folder mo-id value for createForkClone: empty");
      } else if (vcTaskCb == null) {
         throw new CPInternalErrorException(
               "Unexpected callback value for createForkClone: null");
      }

      if (log.isDebugEnabled()) {
         log.debug("CreateForkClone: source vm moid: " + vmMoId + ", child vm name: " + vmName);
      }

      // The folder MoRef is always set. The datastore and pool MoRefs stay null unless given.
      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      final ManagedObjectReference folderMor = MoType.FOLDER.getMoRef(folderMoId);
      ManagedObjectReference dsMoRef = null;
      if (!StringUtils.isEmpty(datastoreMoId)) {
         dsMoRef = MoType.DATASTORE.getMoRef(datastoreMoId);
      }
      ManagedObjectReference rpMoRef = null;
      if (!StringUtils.isEmpty(rpMoid)) {
         rpMoRef = MoType.RESOURCE_POOL.getMoRef(rpMoid);
      }

      final VirtualMachineCreateChildSpec createChildSpec = new VirtualMachineCreateChildSpec();
      // Only PERSISTENT gives a persistent child. Any other child type, including null, gives a
      // non-persistent one.
      createChildSpec.setPersistent(childType == VcConstants.VMForkChildType.PERSISTENT);
      // extraConfigs must not be null; an empty list is fine. addAll(null) throws
      // NullPointerException.
      createChildSpec.getConfigParams().addAll(extraConfigs);

      final VirtualMachineRelocateSpec relocateSpec;
      relocateSpec = new VirtualMachineRelocateSpec();
      relocateSpec.setFolder(folderMor);
      relocateSpec.setDatastore(dsMoRef);
      relocateSpec.setPool(rpMoRef);

      // Apply the given device changes to the child
      if (!CollectionUtils.isEmpty(devices)) {
         relocateSpec.getDeviceChange().clear();
         relocateSpec.getDeviceChange().addAll(devices);
      }
      createChildSpec.setLocation(relocateSpec);

      if (log.isDebugEnabled()) {
         log.debug("Perf:SviCreateForkChildAction.Start; vmName=" + vmName);
      }

      // Create a fork clone
      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke()
               throws Exception {
            return getService().createForkChildTask(vmMor, vmName, createChildSpec);
         }
      }, vcTaskCb, true, new VcOperationContext(VcOperationContext.VcOperation.CreateForkVm, vmMor));
   }

   @Override
   public boolean isParentVmTemplate(String vmMoId)
         throws CPVcSubsystemException, CPVcException {
      if (StringUtils.isEmpty(vmMoId)) {
         throw new CPInternalErrorException(
               "Unexpected vm mo-id value for isParentVmTemplate: empty");
      }

      if (log.isDebugEnabled()) {
         log.debug("Checking parent vm template for vm " + vmMoId);
      }

      // A missing or unreadable runtime.quiescedForkParent shows up as
      // CPVcUnexpectedResultException and is treated as "not a template". Every other exception
      // still propagates.
      try {
         return getSingleProperty(vmMoId, MoType.VIRTUAL_MACHINE, "runtime.quiescedForkParent",
               Boolean.class).booleanValue();
      } catch (CPVcUnexpectedResultException ex) {
         if (log.isDebugEnabled()) {
            log.debug(ex.getMessage() + ". Returning false");
         }
      }

      return false;
   }

   @Override
   public CPVirtualMachine getVirtualMachineByMoid(String vmMoid) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null.");
      ensureCacheInitialized();
      if (log.isDebugEnabled()) {
         log.debug("Getting virtual machine object for vm " + vmMoid);
      }
      return cm.getVmStore().getVirtualMachineByMoid(vmMoid);
   }

   @Override
   public List<CPOpaqueNetwork> getAllOpaqueNetworks()
         throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();
      // Collects into a new list, so callers adding or removing items do not change the store's
      // own collection.
      return cm.getOpaqueNetworkStore().getAllOpaqueNetworks().stream().collect( Collectors.toList());
   }

   @Override
   public CPOpaqueNetwork getOpaqueNetworkByMoid(String onMoid) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(onMoid), "opaque network moid cannot be null.");
      ensureCacheInitialized();
      if (log.isDebugEnabled()) {
         log.debug("Getting opaque network object for onMoid " + onMoid);
      }
      return cm.getOpaqueNetworkStore().getOpaqueNetwork(onMoid);
   }

   @Override
   public CPOpaqueNetwork getOpaqueNetworkByNetworkId(String networkId) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(networkId), "opaque network id cannot be null.");
      ensureCacheInitialized();
      if (log.isDebugEnabled()) {
         log.debug("Getting opaque network object for networkId " + networkId);
      }
      return cm.getOpaqueNetworkStore().getOpaqueNetworkByNetworkId(networkId);
   }

   @Override
   public CPVirtualMachine getVirtualMachineByCloneUUID(String cloneUUID) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(cloneUUID), "Vm cloneUUID cannot be null.");
      ensureCacheInitialized();
      if (log.isDebugEnabled()) {
         log.debug("Getting virtual machine object for cloneUUID " + cloneUUID);
      }
      return cm.getVmStore().getVirtualMachineByCloneUUID(cloneUUID);
   }

   @Override
   public CPVirtualMachine getVirtualMachineByInstanceUUID(String instanceUUID) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(instanceUUID), "Vm instanceUUID cannot be null.");
      ensureCacheInitialized();
      if (log.isDebugEnabled()) {
         log.debug("Getting virtual machine object for instanceUUID " + instanceUUID);
      }
      return cm.getVmStore().getVirtualMachineByInstanceUUID(instanceUUID);
   }

   @Override
   public List<CPVirtualMachine> getAllVirtualMachinesByFolder(String folderMoid) {
      Assert.that(StringUtils.isNotEmpty(folderMoid), "Folder moid cannot be null.");
      ensureCacheInitialized();
      if (log.isDebugEnabled()) {
         log.debug("Getting all virtual machine object in the folder " + folderMoid);
      }
      return cm.getVmStore().getAllVirtualMachinesByFolder(folderMoid);
   }
}
