package com.vmware.daas.cloneprep.vcsubsystem;
import com.vmware.daas.cloneprep.common.CPInvalidParameterException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.vcsubsystem.VcSubsystemLifecycle;
import com.vmware.vim25hic.Description;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.MethodFaultFaultMsg;
import com.vmware.vim25hic.MissingProperty;
import com.vmware.vim25hic.NotAuthenticated;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.ObjectSpec;
import com.vmware.vim25hic.PropertyFilterSpec;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25hic.VirtualMachineCloneSpec;
import com.vmware.vim25hic.VirtualMachineConfigInfo;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualMachineFileLayout;
import com.vmware.vim25hic.VirtualMachineFileLayoutDiskLayout;
import com.vmware.vim25hic.VirtualMachineRelocateSpec;
import com.vmware.vim25hic.VirtualMachineRelocateTransformation;
import com.vmware.vim25hic.VirtualSCSIController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;

public class VcSubsystem25 extends VcSubsystemLifecycle implements IVcSubsystem {

  /**
   * VC method call wrapper.
   */
  public static interface IVcMethodCall<T> {
    T invoke() throws Exception;
  }

  /**
   * This method is used to retrieve any type of property of any given vCenter
   * entity type.
   * 
   * @param moids
   *          Entity MoIds
   * @param moType
   *          Entity Type
   * @param properties
   *          Array of property names which needs to retrieved from vCenter for
   *          given manage object.
   * @param missing
   *          Whether missing objects are reported in the results.
   * @return Array of ObjectContent (ObjectContent contains moref of entity and
   *         PropertySet containing properties and their values)
   * @throws CPVcSubsystemException
   *           VcSubsystem Exception wrapper over fault thrown by vCenter.
   * @throws CPVcException
   *           General Vc Error if fault does not contain any fault message
   *           thrown by vCenter.
   */
  private ObjectContent[] getObjectProperties(Set<String> moids, final MoType moType, final String[] properties,
          boolean missing)
    throws CPVcSubsystemException, CPVcException {

    Assert.notNullOrEmpty(moids, "Object moids should not be null or empty.");
    Assert.notNullOrEmpty(properties, "No property to get value for.");
    // Create property spec
    final PropertySpec pSpec = new PropertySpec();
    // With all set to false, only the listed property paths are fetched. The single PropertySpec
    // instance is shared by every filter spec built below.
    pSpec.setAll(false);
    pSpec.setType(moType.toString());
    pSpec.getPathSet().addAll(Arrays.asList(properties));

    final List<PropertyFilterSpec> specs = new ArrayList<PropertyFilterSpec>();
    // One filter spec is built per moid, each with a single ObjectSpec. skip is false so the
    // object's own properties are returned, not just objects reached from it.
    for (String moid : moids) {
      PropertyFilterSpec spec = new PropertyFilterSpec();
      spec.getPropSet().addAll(Arrays.asList(pSpec));
      spec.getObjectSet().addAll(Arrays.asList(new ObjectSpec()));
      spec.getObjectSet().get(0).setObj(moType.getMoRef(moid));
      spec.getObjectSet().get(0).setSkip(false);
      spec.setReportMissingObjectsInResults(missing);
      specs.add(spec);
    }

    // The retrieval runs through callVcMethod under the RetrieveProperties operation context,
    // rather than calling the service directly.
    return callVcMethod(new IVcMethodCall<ObjectContent[]>() {
      @Override
      public ObjectContent[] invoke() throws Exception {
        return retrieveProperties(specs);
      }
    }, new VcOperationContext(VcOperationContext.VcOperation.RetrieveProperties));
  }

  /**
   * This call used to retrieve properties on vc entity. If any missing
   * property carries a NotAuthenticated fault, a MethodFaultFaultMsg is thrown.
   * 
   * @param specs
   * @return Results in the form of ObjectContent[]. For each object spec there
   *         will be one ObjectContent
   * @throws Exception
   *           VimService API throws many checked exceptions.
   */
  private ObjectContent[] retrieveProperties(final List<PropertyFilterSpec> specs)
    throws Exception {

    Assert.that( (specs != null), "Invalid property filter spec.");
    List<ObjectContent> objs = null;
    objs = getService().retrieveProperties(getPropCol(), specs);

    // A null result from the service becomes an empty array, so callers never get null.
    if (objs == null) {
      return new ObjectContent[0];
    }
    // The first NotAuthenticated fault found in any missing property aborts the whole retrieval.
    // Missing properties with other faults stay in the returned contents for the caller to
    // inspect.
    for (ObjectContent obj : objs) {
      if (obj.getMissingSet() == null) {
        continue;
      }
      // Iterate all missing property and look for any special fault which needs to throw new exception.
      for (MissingProperty missingProperty : obj.getMissingSet()) {
        NotAuthenticated vcFault = missingProperty.getFault().getFault() instanceof NotAuthenticated ? (NotAuthenticated) missingProperty
          .getFault().getFault() : null;
        if (vcFault != null) {
          throw new MethodFaultFaultMsg("MethodFault found.", vcFault);
        }
      }
    }
    return objs.toArray( new ObjectContent[0]);
  }

  /**
   * This wrapper call will create a clone of the vm in the given folder.
   */
  private static class CreateCloneMethod implements IVcMethodCall<ManagedObjectReference> {
    private final String vmName;
    private final ManagedObjectReference vmMoRef;
    private final ManagedObjectReference folderMoRef;
    private final ManagedObjectReference datastoreMoRef;
    private final ManagedObjectReference resourcePoolMoRef;
    private final boolean isSparse;
    private final VcSubsystem25 vcSubsystem;

    public CreateCloneMethod(final VcSubsystem25 vcSubsystem, final String vmName, final ManagedObjectReference vmMoRef,
                             final ManagedObjectReference folderMoRef, final ManagedObjectReference datastoreMoRef,
                             final ManagedObjectReference resourcePoolMoRef, final boolean isSparse) {
      Assert.that( (vcSubsystem != null), "VcSubsystem cannot be null.");
      Assert.that( (StringUtils.isNotEmpty(vmName)), "New vm name cannot be null.");
      Assert.that( (vmMoRef != null), "Master vm moid cannot be null.");
      Assert.that( (folderMoRef != null), "Destination folder moid cannot be null.");
      this.vcSubsystem = vcSubsystem;
      this.vmName = vmName;
      this.vmMoRef = vmMoRef;
      this.folderMoRef = folderMoRef;
      this.datastoreMoRef = datastoreMoRef;
      this.resourcePoolMoRef = resourcePoolMoRef;
      this.isSparse = isSparse;
    }

    @Override
    public ManagedObjectReference invoke()
      throws Exception {
      // Setup relocation spec
      VirtualMachineRelocateSpec relocateSpec = new VirtualMachineRelocateSpec();

      // The SPARSE transform is set only when asked for. Otherwise the relocate spec carries no
      // transform.
      if (this.isSparse) {
        relocateSpec.setTransform(VirtualMachineRelocateTransformation.SPARSE);
      }
      relocateSpec.setDatastore(this.datastoreMoRef);
      relocateSpec.setPool(this.resourcePoolMoRef);

      VirtualMachineCloneSpec spec = new VirtualMachineCloneSpec();
      // The clone is a plain VM with no customization. It is left powered off and is not marked as
      // a template.
      spec.setCustomization(null);
      spec.setPowerOn(false);
      spec.setTemplate(false);
      spec.setLocation(relocateSpec);

      // Create Clone of the virtual machine
      return vcSubsystem.getService().cloneVMTask(vmMoRef, folderMoRef, vmName, spec);
    }
  }

  /**
   * Wraps revertToSnapshotTask for one snapshot and returns the task reference.
   */
  private static class RevertToSnapshotMethod implements IVcMethodCall<ManagedObjectReference> {
    private final ManagedObjectReference snapshotMoRef;
    private final VcSubsystem25 vcSubsystem;

    public RevertToSnapshotMethod(final VcSubsystem25 vcSubsystem, final ManagedObjectReference snapshotMoRef) {
      Assert.notNull(vcSubsystem, "VcSubsystem cannot be null.");
      Assert.notNull(snapshotMoRef, "snapshotMoRef cannot be null.");

      this.vcSubsystem = vcSubsystem;
      this.snapshotMoRef = snapshotMoRef;
    }

    @Override
    public ManagedObjectReference invoke()
      throws Exception {
      // No host is named and power-on is not suppressed.
      ManagedObjectReference taskMoRef = vcSubsystem.getService().revertToSnapshotTask(snapshotMoRef, null, false);
      return taskMoRef;
    }
  }

  /**
   * Wraps revertToCurrentSnapshotTask on the VM and returns the task reference.
   */
  private static class RevertToCurrentSnapshotMethod implements IVcMethodCall<ManagedObjectReference> {
    private final ManagedObjectReference vmMoRef;
    private final VcSubsystem25 vcSubsystem;

    public RevertToCurrentSnapshotMethod(final VcSubsystem25 vcSubsystem, final ManagedObjectReference vmMoRef) {
      Assert.notNull(vcSubsystem, "VcSubsystem cannot be null.");
      Assert.notNull(vmMoRef, "VmMoRef cannot be null.");

      this.vcSubsystem = vcSubsystem;
      this.vmMoRef = vmMoRef;
    }

    @Override
    public ManagedObjectReference invoke()
      throws Exception {
      // No host is named and power-on is not suppressed.
      ManagedObjectReference taskMoRef = vcSubsystem.getService().revertToCurrentSnapshotTask(vmMoRef, null, false);
      return taskMoRef;
    }
  }

  /**
   * Wraps createSnapshotTask. Both name and description must be non-empty.
   */
  private static class CreateSnapshotMethod implements IVcMethodCall<ManagedObjectReference> {
    private final ManagedObjectReference vmMoRef;
    private final String snapshotName;
    private final String description;
    private final VcSubsystem25 vcSubsystem;
    private final boolean includeMemory;

    public CreateSnapshotMethod(final VcSubsystem25 vcSubsystem, final ManagedObjectReference vmMoRef, final String snapshotName,
                                final String description, final boolean includeMemory) {
      Assert.that( (vcSubsystem != null), "VcSubsystem cannot be null.");
      Assert.that( (StringUtils.isNotEmpty(snapshotName)), "Snapshot name cannot be null.");
      Assert.that( (vmMoRef != null), "Vm moid cannot be null.");
      Assert.that( (StringUtils.isNotEmpty(description)), "Snapshot description cannot be null.");
      this.vcSubsystem = vcSubsystem;
      this.snapshotName = snapshotName;
      this.vmMoRef = vmMoRef;
      this.description = description;
      this.includeMemory = includeMemory;
    }

    @Override
    public ManagedObjectReference invoke()
      throws Exception {
      // The last argument asks for no quiescing. Memory is included only when includeMemory is
      // set.
      return vcSubsystem.getService().createSnapshotTask(vmMoRef, snapshotName, description, includeMemory, false);
    }
  }

  /**
   * Add disks to a VM.
   */
  private static class AddDisksMethod implements IVcMethodCall<ManagedObjectReference> {
    private final ManagedObjectReference vmMoRef;
    private final VirtualDisk[] vDisks;
    private final VcSubsystem25 vcSubsystem;

    public AddDisksMethod(final VcSubsystem25 vcSubsystem, final ManagedObjectReference vmMoRef, final VirtualDisk[] disks) {
      Assert.that( (vcSubsystem != null), "VcSubsystem cannot be null.");
      Assert.notNull(vmMoRef, "Vm moid cannot be null.");
      Assert.that( (disks != null) && (disks.length > 0), "Invalid disks array passed.");

      this.vcSubsystem = vcSubsystem;
      this.vmMoRef = vmMoRef;
      this.vDisks = disks;
    }

    @Override
    public ManagedObjectReference invoke()
      throws Exception {

      VirtualMachineConfigInfo config = vcSubsystem.getSingleProperty(vmMoRef, "config",
        VirtualMachineConfigInfo.class);
      final List<VirtualDevice> devices = config.getHardware().getDevice();
      Assert.that( (devices != null) && (devices.size() > 0),
        "Unable to get list of devices for vm " + vmMoRef.getValue());

      // New disks go on the controller that holds the first existing disk. If the VM has no disk,
      // the first device assignable to VirtualSCSIController is used, subclasses included. -1
      // means nothing was found.
      int controllerKey = getFirstDiskControllerKey(devices);
      if (controllerKey == -1) {
        controllerKey = getControllerKey(VirtualSCSIController.class, devices);
      }
      Assert.that( (controllerKey >= 0), "Could not locate a controller to add disk");
      List<VirtualDeviceConfigSpec> spec = new ArrayList<VirtualDeviceConfigSpec>();
      int unitNumber = -1;
      // Each new disk gets its own temporary key: index 0 gets -1 and index 1 gets -2. No two
      // entries in one device change list share a key.
      for (int idx = 0; idx < vDisks.length; idx++) {
        final VirtualDisk disk = vDisks[idx];

        final VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
        backing.setDiskMode("persistent");
        // Thin provisioning is set only when sparseness was both specified and true. Otherwise the
        // backing's default is left as is.
        if (disk.getIsSparseSpecified() && disk.getIsSparse()) {
          backing.setThinProvisioned(true);
        }
        backing.setFileName(disk.getFullDiskPath());

        final com.vmware.vim25hic.VirtualDisk dev = new com.vmware.vim25hic.VirtualDisk();
        dev.setBacking(backing);
        // new devices get temporary negative keys
        dev.setKey(-(idx + 1));
        dev.setControllerKey(controllerKey);
        // The chosen controller key and unit number are written back into the caller's VirtualDisk
        // objects, so the caller can see where each disk was placed.
        disk.setControllerKey(controllerKey);
        // The previous result is passed back as startingAfter. Disks added in this call are never
        // put into devices, so this is what keeps them on distinct, increasing unit numbers.
        unitNumber = getFirstAvailableUnitNumber(devices, controllerKey, unitNumber);
        disk.setUnitNumber(unitNumber);
        dev.setUnitNumber(unitNumber);
        // diskSize is multiplied by 1024 to give KB, so 20 becomes 20480. A disk marked as already
        // existing is sent with capacity 0.
        dev.setCapacityInKB(disk.getAlreadyExists() ? 0L : disk.getDiskSize() * 1024L);
        dev.setDeviceInfo(new Description());
        dev.getDeviceInfo().setLabel(disk.getDiskLabel());
        dev.getDeviceInfo().setSummary(disk.getDiskSummary());

        final VirtualDeviceConfigSpec vdCfgSpec = new VirtualDeviceConfigSpec();
        vdCfgSpec.setDevice(dev);
        vdCfgSpec.setFileOperation(VirtualDeviceConfigSpecFileOperation.CREATE);
        vdCfgSpec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
        spec.add(vdCfgSpec);
      }

      final VirtualMachineConfigSpec vmSpec = new VirtualMachineConfigSpec();
      vmSpec.getDeviceChange().addAll(spec);

      return vcSubsystem.getService().reconfigVMTask(vmMoRef, vmSpec);
    }

    /**
     * Returns the controller key that the first disk points to, not a device key of its own.
     * Returns -1 when the list holds no disk.
     */
    private static int getFirstDiskControllerKey(List<VirtualDevice> devices) {
      int key = -1;
      for (VirtualDevice dev : devices) {
        if (dev instanceof com.vmware.vim25hic.VirtualDisk) {
          key = dev.getControllerKey();
          break;
        }
      }
      return key;
    }

    /**
     * Returns the device key of the first device of the given type, or -1. This key is in the same
     * number space as a disk's controllerKey.
     */
    private static <T> int getControllerKey(final Class<T> controllerType, final List<VirtualDevice> devices) {
      int key = -1;
      for (VirtualDevice dev : devices) {
        if (controllerType.isAssignableFrom(dev.getClass())) {
          key = dev.getKey();
          break;
        }
      }
      return key;
    }

    /**
     * Returns the lowest unit number above startingAfter that no device on controllerKey uses.
     * startingAfter is seeded into the list, so the gap search starts right after it. For example,
     * with startingAfter -1 and units 0, 1 and 3 in use, the list is [-1, 0, 1, 3] and the result
     * is 2. A later call with startingAfter 2 sees [2, 3] and returns 4.
     */
    private static int getFirstAvailableUnitNumber(final List<VirtualDevice> devices, final int controllerKey,
                                                   final int startingAfter) {
      List<Integer> usedUnitNumbers = new ArrayList<Integer>();
      usedUnitNumbers.add(startingAfter);
      for (VirtualDevice device : devices) {
        if ( (device.getControllerKey() == controllerKey) && (device.getUnitNumber() > startingAfter)) {
          usedUnitNumbers.add(device.getUnitNumber());
        }
      }

      Collections.sort(usedUnitNumbers);

      for (int i = 1; i < usedUnitNumbers.size(); i++) {
        if ( (usedUnitNumbers.get(i) - usedUnitNumbers.get(i - 1)) > 1) {
          return usedUnitNumbers.get(i - 1) + 1;
        }
      }
      return usedUnitNumbers.get(usedUnitNumbers.size() - 1) + 1;
    }
  }

  /**
   * Remove disks from a vm.
   *
   */
  private static class RemoveDiskMethod implements IVcMethodCall<ManagedObjectReference> {
    private final ManagedObjectReference vmMoRef;
    private final Collection<Integer> diskKeys;
    private final VcSubsystem25 vcSubsystem;
    private final boolean destroyDisk;

    public RemoveDiskMethod(final VcSubsystem25 vcSubsystem, final ManagedObjectReference vmMoRef,
                            final Collection<Integer> diskKeys, boolean destroyDisk) {
      Assert.that( (vcSubsystem != null), "VcSubsystem cannot be null.");
      Assert.that( (vmMoRef != null), "Vm moid cannot be null.");
      Assert.that( (diskKeys != null) && !diskKeys.isEmpty(), "Invalid disk key specified.");

      this.vcSubsystem = vcSubsystem;
      this.vmMoRef = vmMoRef;
      this.diskKeys = diskKeys;
      this.destroyDisk = destroyDisk;
    }

    @Override
    public ManagedObjectReference invoke()
      throws Exception {
      final List<VirtualDeviceConfigSpec> specs = new ArrayList<VirtualDeviceConfigSpec>();
      VirtualMachineConfigInfo config = vcSubsystem.getSingleProperty(vmMoRef, "config",
        VirtualMachineConfigInfo.class);
      List<VirtualDevice> devices = config.getHardware().getDevice();
      // A VM with no devices at all is reported as an invalid parameter before any key is looked
      // up.
      if ( (devices == null) || devices.isEmpty()) {
        throw new CPInvalidParameterException("Vm " + vmMoRef + " has no disk.", "vmMoRef",
          CPInvalidParameterException.Reason.NullOrEmpty);
      } else {
        int idx = 0;
        // Every key must match an existing device, or the assertion fails. A key listed twice
        // yields two REMOVE entries for the same device.
        for (Integer key : diskKeys) {
          VirtualDevice dev = null;
          for (VirtualDevice device : devices) { // search for the disk to be detached
            if (device.getKey() == key) {
              dev = device;
              break;
            }
          }
          Assert.notNull(dev, "Vm " + vmMoRef + " doesn't have device with key " + key);
          VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
          spec.setDevice(dev);
          // Without destroyDisk no file operation is set, so the disk is detached but its files
          // are kept.
          if (destroyDisk) {
            spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.DESTROY);
          }
          spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
          specs.add(spec);
        }

        VirtualMachineConfigSpec vmSpec = new VirtualMachineConfigSpec();
        vmSpec.getDeviceChange().addAll(specs);
        return vcSubsystem.getService().reconfigVMTask(vmMoRef, vmSpec);
      }
    }
  }

  /**
   * get vm virtual file layout
   *
   */
  private static class GetVmFileLayoutMethod implements IVcMethodCall<VcType.VmFileLayout> {
    private final VcSubsystem25 vcSubsystem;
    private final ManagedObjectReference vmMoRef;

    public GetVmFileLayoutMethod(final VcSubsystem25 vcSubsystem, final ManagedObjectReference vmMoRef) {
      Assert.that( (vcSubsystem != null), "VcSubsystem cannot be null.");
      Assert.that( (vmMoRef != null), "Vm moid cannot be null.");

      this.vcSubsystem = vcSubsystem;
      this.vmMoRef = vmMoRef;
    }

    @Override
    public VcType.VmFileLayout invoke()
      throws CPVcSubsystemException, CPVcException {
      // The default result has no config files and no disks. It is returned unchanged when the
      // layout property is null.
      List<VcType.DiskLayout> disks = new ArrayList<VcType.DiskLayout>();
      String[] configFiles = new String[0];
      VcType.VmFileLayout ret = new VcType.VmFileLayout(configFiles, disks.toArray(new VcType.DiskLayout[0]));

      VirtualMachineFileLayout layout = vcSubsystem.getSingleProperty(vmMoRef, "layout", VirtualMachineFileLayout.class);
      if (layout != null) {
        // A null or empty disk list leaves disks empty. A null or empty config file list leaves
        // configFiles as the empty array.
        if ( (layout.getDisk() != null) && (layout.getDisk().size() > 0)) {
          for (VirtualMachineFileLayoutDiskLayout disk : layout.getDisk()) {
            disks.add(new VcType.DiskLayout(disk.getKey(), disk.getDiskFile().toArray(new String[0])));
          }
        }
        if ( (layout.getConfigFile() != null) && (layout.getConfigFile().size() > 0)) {
          configFiles = layout.getConfigFile().toArray(new String[0]);
        }
        ret = new VcType.VmFileLayout(configFiles, disks.toArray(new VcType.DiskLayout[0]));
      }
      return ret;
    }
  }

  /**
   * Passes the caller's config spec to reconfigVMTask as given and returns the task reference.
   */
  private static class ReconfigVmMethod implements IVcMethodCall<ManagedObjectReference> {
    private final VcSubsystem25 vcSubsystem;
    private final ManagedObjectReference vmMor;
    private final VirtualMachineConfigSpec configSpec;

    public ReconfigVmMethod(final VcSubsystem25 vcSubsystem, final ManagedObjectReference vmMor,
                            final VirtualMachineConfigSpec configSpec) {
      Assert.that( (vcSubsystem != null), "VcSubsystem cannot be null.");
      Assert.that( (vmMor != null), "Mor of vm to reconfigVM cannot be null.");
      Assert.that( (configSpec != null), "Invalid config spec for reconfigVM");
      this.vcSubsystem = vcSubsystem;
      this.configSpec = configSpec;
      this.vmMor = vmMor;
    }

    /**
     * reconfiguring the virtual machine for updating the VM parameter settings
     */
    @Override
    public ManagedObjectReference invoke()
      throws Exception {
      return vcSubsystem.getService().reconfigVMTask(vmMor, this.configSpec);
    }
  }

  /**
   * Register a virtual machine in vCenter
   *
   * @param folderMor
   *          The folder where to register the VM.
   * @param vmName
   *          The name of the VM to register.
   * @param resourcePoolMor
   *          The resource pool where to register the VM.
   * @param dsPath
   *          The datastore path of the VM to register.
   * @param hostMor
   *          The host where to register the VM.
   */
  private static class RegisterVmMethod implements IVcMethodCall<ManagedObjectReference> {
    private final VcSubsystem25 vcSubsystem;
    private final ManagedObjectReference folderMor;
    private final String vmName;
    private final ManagedObjectReference resourcePoolMor;
    private final String dsPath;
    private final ManagedObjectReference hostMor;

    public RegisterVmMethod(final VcSubsystem25 vcSubsystem, final ManagedObjectReference folderMor,
                            final String vmName, final String dsPath, final ManagedObjectReference resourcePoolMor,
                            final ManagedObjectReference hostMoRef) {
      Assert.that( (vcSubsystem != null), "VcSubsystem cannot be null.");
      Assert.that( (folderMor != null), "The folder where to register the VM should be specified.");
      Assert.that( (StringUtils.isNotEmpty(vmName)), "The vmName argument should not be null.");
      Assert.that( (StringUtils.isNotEmpty(dsPath)), "The datastore path for the linked clone should be specified.");
      Assert.that( (resourcePoolMor != null), "The resourcePoolMoId argument should not be null.");

      this.vcSubsystem = vcSubsystem;
      this.vmName = vmName;
      this.folderMor = folderMor;
      this.resourcePoolMor = resourcePoolMor;
      this.dsPath = dsPath;
      this.hostMor = hostMoRef;
    }

    /**
     * register the VM
     */
    @Override
    public ManagedObjectReference invoke()
      throws Exception {
      // Registers the VM as a normal VM, not a template. hostMor is not checked and may be null.
      return vcSubsystem.getService().registerVMTask(folderMor, dsPath, vmName, false, resourcePoolMor, hostMor);
    }
  }

  /**
   * Wraps destroyTask for any managed entity and returns the task reference.
   */
  private static class DestroyEntityMethod implements IVcMethodCall<ManagedObjectReference> {
    private final VcSubsystem25 vcSubsystem;
    private final ManagedObjectReference mor;

    public DestroyEntityMethod(final VcSubsystem25 vcSubsystem, final ManagedObjectReference mor) {
      Assert.that( (vcSubsystem != null), "VcSubsystem cannot be null.");
      Assert.that( (mor != null), "Entity moref cannot be null.");
      this.vcSubsystem = vcSubsystem;
      this.mor = mor;
    }

    /**
     * Destroy entity
     */
    @Override
    public ManagedObjectReference invoke()
      throws Exception {
      return vcSubsystem.getService().destroyTask(mor);
    }
  }
}
