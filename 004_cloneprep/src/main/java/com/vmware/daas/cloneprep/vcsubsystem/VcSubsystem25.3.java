package com.vmware.daas.cloneprep.vcsubsystem;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.VcProfileEntry;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.vcobject.VcVmIpAddressInfo;
import com.vmware.daas.cloneprep.service.vcobject.VcVmNicInfo;
import com.vmware.daas.cloneprep.workflowengine.RequestId;
import com.vmware.daas.vcsubsystem.VcSubsystemLifecycle;
import com.vmware.vim25hic.ArrayOfGuestNicInfo;
import com.vmware.vim25hic.ArrayOfVirtualDevice;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.GuestNicInfo;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.NetIpConfigInfoIpAddress;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualMachineConfigOption;
import com.vmware.vim25hic.VirtualMachinePowerState;
import com.vmware.vim25hic.VirtualPCIPassthrough;
import com.vmware.vim25hic.VirtualPCIPassthroughVmiopBackingInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;

public class VcSubsystem25 extends VcSubsystemLifecycle implements IVcSubsystem {
   private static final String ENVIRONMENT_BROWSER = "environmentBrowser";

   private static final CPLogger log = new CPLogger(VcSubsystem25.class);

   /**
    * A single vCenter call wrapped so the exception handler and the async or profiling wrappers
    * can run it. Async delegates return the task moref.
    */
   public static interface IVcMethodCall<T> {
      T invoke() throws Exception;
   }

   /**
    * A named delegate for the destroy task; it keeps the subsystem and moref so the task can be
    * started later by the async wrapper.
    */
   private static class DestroyEntityMethod implements IVcMethodCall<ManagedObjectReference> {
      private final VcSubsystem25 vcSubsystem;
      private final ManagedObjectReference mor;

      public DestroyEntityMethod(VcSubsystem25 vcSubsystem, ManagedObjectReference mor) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.that(mor != null, "Entity moref cannot be null.");

         this.vcSubsystem = vcSubsystem;
         this.mor = mor;
      }

      @Override
      public ManagedObjectReference invoke() throws Exception {
         return vcSubsystem.getService().destroyTask(mor);
      }
   }

   @Override
   public ComputeOverrideSpec getSnapshotComputeProperties(String snapshotMoid) throws CPVcSubsystemException, CPVcException {
      Assert.notNull(snapshotMoid, "Snapshot Moid cannot be null.");

      ManagedObjectReference snapshotMor = MoType.SNAPSHOT.getMoRef(snapshotMoid);

      List<DynamicProperty> snapshotComputeDetails = getObjectContent(snapshotMor, new String[]{"config.hardware.memoryMB",
            "config.hardware.numCPU",
            "config.hardware.numCoresPerSocket"}).getPropSet();
      ComputeOverrideSpec computeSpecInfo = new ComputeOverrideSpec();

      for(DynamicProperty computeProp : snapshotComputeDetails) {
         switch (computeProp.getName()) {
         case "config.hardware.memoryMB":
            // Values are parsed from their string form, so "4096" becomes 4096; a non-numeric
            // value throws NumberFormatException. A property that is not returned leaves its field
            // unset.
            computeSpecInfo.memoryInMB = Integer.valueOf(computeProp.getVal().toString());
            break;
         case "config.hardware.numCPU":
            computeSpecInfo.numCPU = Integer.valueOf(computeProp.getVal().toString());
            break;
         case "config.hardware.numCoresPerSocket":
            computeSpecInfo.coresPerSocket = Integer.valueOf(computeProp.getVal().toString());
            break;
         default:
            log.debug("Unknown snapshot property : {}", computeProp.getName());
            break;
         }
      }

      return computeSpecInfo;
   }

   /*
    * Get VGPU info (ie nvidia_M60-8Q) associated with passthru virtual device of specified VM.
    *
    * @param vmMoid moid of VM such as vm-23
    * @return Target VGPU profile name - it should be equivalent to Grid Series card - nvidia_M10-2Q/nvidia_M60-0Q etc..
    */
   public String getVirtualMachineVgpuProfile(String vmMoid) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoid), "VM moid cannot be null.");

      ManagedObjectReference vm = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);

      ArrayOfVirtualDevice devices = getSingleProperty(vm, "config.hardware.device", ArrayOfVirtualDevice.class);

      // The device list is absent when the property has no value; that is reported as no vGPU.
      if (devices == null) {
         return null;
      }
      VirtualDevice[] vDevices = devices.getVirtualDevice().toArray(new VirtualDevice[0]);
      if (vDevices == null || vDevices.length == 0) {
         return null;
      }

      // Returns the vGPU of the first passthrough device with a vmiop backing and ignores any
      // later ones. Returns null when the VM has no such device.
      for (VirtualDevice vd : vDevices) {
         if (vd instanceof VirtualPCIPassthrough) {
            VirtualPCIPassthrough ptDevice = (VirtualPCIPassthrough)vd;
            if (ptDevice.getBacking() instanceof VirtualPCIPassthroughVmiopBackingInfo) {
               VirtualPCIPassthroughVmiopBackingInfo backing = (VirtualPCIPassthroughVmiopBackingInfo)ptDevice.getBacking();
               return backing.getVgpu();
            }
         }
      }
      return null;
   }

   /**
    * Returns the config option from vCenter Server.
    *
    * @param envBrowserMoid The moid of the environment browser.
    *
    * @return The config option object.
    */
   public VirtualMachineConfigOption getVirtualMachineConfigOption(String envBrowserMoid) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(envBrowserMoid), "Environment browser moid cannot be null.");

      final ManagedObjectReference envBrowser = MoType.ENVIRONMENT_BROWSER.getMoRef(envBrowserMoid);
      VirtualMachineConfigOption configOption = callVcMethod(new IVcMethodCall<VirtualMachineConfigOption>() {

         @Override
         public VirtualMachineConfigOption invoke() throws Exception {
            // With no key and no host, vCenter returns the browser's default config option.
            return getService().queryConfigOption(envBrowser, null, null);
         }
      }, new VcOperationContext(VcOperationContext.VcOperation.GetConfigOptions, envBrowser));

      return configOption;
   }
   /**
    * Removes collection of disk from the specified VM.
    *
    * @param vmMoId        The moid of the VM from which the disk will be removed.
    * @param diskKeys      The keys of the disks to be removed.
    * @param destroyDisk   Determines whether the disks should be deleted from the datastore.
    * @param vcTaskCb      The VC-task completion callback to indicate success or failure.
    *
    */
   @Override
   public void removeDisks(String vmMoId, Collection<Integer> diskKeys, boolean destroyDisk, VcTaskCompletionCallback vcTaskCb) {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should be null.");
      Assert.notNullOrEmpty(diskKeys, "Invalid disk key specified.");

      if (log.isDebugEnabled()) {
         for(Integer diskKey : diskKeys) {
            log.debug("Removing disk with key " + diskKey + " from vm " + vmMoId + " with destroy flag " + destroyDisk);
         }
      }

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

      RemoveDiskMethod removeDiskMethod = new RemoveDiskMethod(this, vmMor, diskKeys, destroyDisk);

      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod = new VcExceptionHandler<>(
            this, removeDiskMethod, new VcOperationContext(VcOperationContext.VcOperation.RemoveDisk, vmMor));

      // No task result is expected; only success or failure reaches the callback.
      AsynchronousVcMethod asyncMethod = new AsynchronousVcMethod(this, exceptionHandlerMethod, false, vcTaskCb);

      asyncMethod.invoke();
   }

   // vcsubsystem utility methods
   @Override
   public void powerOn(String vmMoId, final String hostMoId, VcTaskCompletionCallback vcTaskCb) {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should not be null");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Powering on vm " + vmMoId + " on host " + hostMoId);
      }

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      // An empty host moid passes a null host, which lets vCenter pick where the VM powers on.
      final ManagedObjectReference hostMor = StringUtils.isNotEmpty(hostMoId) ? MoType.HOST.getMoRef(hostMoId) : null;

      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {

            @Override
            public ManagedObjectReference invoke() throws Exception {
               return  getService().powerOnVMTask(vmMor, hostMor);
            }
         },
         vcTaskCb,
         false,
         new VcOperationContext(VcOperationContext.VcOperation.PowerOn, vmMor));
   }

   @Override
   public void powerOff(String vmMoId, VcTaskCompletionCallback vcTaskCb) {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should not be null");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Powering off vm " + vmMoId);
      }

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {

            @Override
            public ManagedObjectReference invoke() throws Exception {
               return  getService().powerOffVMTask(vmMor);
            }
         },
         vcTaskCb,
         false,
         new VcOperationContext(VcOperationContext.VcOperation.PowerOff, vmMor));
   }

   @Override
   public void waitForPowerOff(String vmMoId, VcTaskCompletionCallback vcTaskCb, long timeout) {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should not be null.");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      log.debug("Tracking power off state for vm {}", vmMoId);

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

      callVcMethodAsync(
         new IVcMethodCall<ManagedObjectReference>() {

            @Override
            public ManagedObjectReference invoke() throws Exception {
               // No vCenter call is made and no task is returned. The wait is driven only by the
               // WaitForPowerOffVm context and the timeout handed to the async method.
               return null;
            }
         },
         vcTaskCb,
         false,
         new VcOperationContext(VcOperationContext.VcOperation.WaitForPowerOffVm, vmMor),
         timeout);
   }

   @Override
   public void shutdownGuest(String vmMoId) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Invalid VM MoId passed.");

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

      // The guest shutdown request returns once it is accepted; it does not wait for the guest to
      // stop, so use waitForPowerOff to track completion.
      callVcMethod(new IVcMethodCall<Object>() {

            @Override
            public Object invoke() throws Exception {
               getService().shutdownGuest(vmMor);
               return null;
            }
         },
         new VcOperationContext(VcOperationContext.VcOperation.ShutdownGuest, vmMor));
   }

   @Override
   public void rebootGuest(String vmMoId) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Invalid VM MoId passed.");

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

      // Like shutdownGuest, this only requests the reboot and returns before the guest restarts.
      callVcMethod(new IVcMethodCall<Object>() {

         @Override
         public Object invoke() throws Exception {
            getService().rebootGuest(vmMor);
            return null;
         }
      },
      new VcOperationContext(VcOperationContext.VcOperation.RebootGuest, vmMor));
   }

   /**
    * Runs the delegate synchronously through the exception handler. When profiling is enabled, the
    * call is timed and tagged with the request id and the operation name.
    */
   public <T> T callVcMethod(IVcMethodCall<T> vcMethod, VcOperationContext vcOperationContext) throws CPVcSubsystemException, CPVcException {
      Assert.that(vcMethod != null, "Invalid delegate passed.");

      // Wrap the call in a VcExceptionHandler
      VcExceptionHandler<T> exceptionHandlerMethod = new VcExceptionHandler<>(this, vcMethod, vcOperationContext);

      // profiling
      ProfileEntry pe = null;
      if (VcConnectionFactory.getProfilingInfo().isEnable()) {

         pe = new VcProfileEntry(getServiceUrl(), null);
         String requestId = RequestId.get();
         // Calls made outside a request are profiled under "system".
         pe.addProfileDetail(ProfileEntry.ProfileField.REQUEST_ID, (null == requestId) ? "system" : requestId);
         // The context may be null; the API name and variant are then left out of the profile.
         if (vcOperationContext != null) {
            pe.addProfileDetail(ProfileEntry.ProfileField.API_NAME, vcOperationContext.getOperation().getVcMethodName());
            pe.addProfileDetail(ProfileEntry.ProfileField.API_VARIANT, vcOperationContext.getOperation().name());
         }
         pe.goRun();
      }

      // If the delegate throws, the profile entry is never ended or logged, so profiles only cover
      // calls that succeed.
      T t = exceptionHandlerMethod.invoke();

      // The flag is read again here; the null check covers profiling being switched on after the
      // call started.
      if (VcConnectionFactory.getProfilingInfo().isEnable() &&
            (pe != null)) {
         pe.end();
         if (log.isDebugEnabled()) {
            log.debug(pe.getProfile());
         }
      }
      return t;
   }

   public ManagedObjectReference callVcMethodAsync(IVcMethodCall<ManagedObjectReference> vcMethod,
         VcTaskCompletionCallback vcTaskCb, boolean isResultsExpected, VcOperationContext vcOperationContext) {
      // Uses a timeout of -1; how that value is treated is left to AsynchronousVcMethod.
      return callVcMethodAsync(vcMethod, vcTaskCb, isResultsExpected, vcOperationContext, -1);
   }


   public ManagedObjectReference callVcMethodAsync(IVcMethodCall<ManagedObjectReference> vcMethod,
         VcTaskCompletionCallback vcTaskCb, boolean isResultsExpected, VcOperationContext vcOperationContext, long timeout) {
      Assert.that(vcMethod != null, "Invalid delegate passed.");

      // Wrap the call in a VcExceptionHandler
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod = new VcExceptionHandler<>(this, vcMethod, vcOperationContext);

      AsynchronousVcMethod asyncMethod;
      asyncMethod = new AsynchronousVcMethod(this, exceptionHandlerMethod, isResultsExpected, vcTaskCb, timeout);

      return asyncMethod.invoke();
   }

   /*
    *  Gets the given runtime properties (power state, host, guest NICs, quiesce state) for VMs with given moids.
    */
   @Override
   public Map<String, CPVirtualMachine.VmRuntimeProperties> getVmsRuntimePropertiesMap(Set<String> moids, final List<String> properties) throws CPVcSubsystemException, CPVcException {
      final Map<String, CPVirtualMachine.VmRuntimeProperties> vmRuntimeProperitesMap = new HashMap<>();
      // A null or empty moid set returns an empty map without calling vCenter; properties must be
      // non-null on every other path.
      if (moids == null || moids.isEmpty()) {
         return vmRuntimeProperitesMap;
      }

      log.debug("Getting {} for moids= {}", properties.toString(), Arrays.toString(moids.toArray()));

      ObjectContent[] objs = getObjectProperties(moids, MoType.VIRTUAL_MACHINE, properties.toArray(new String[properties.size()]), true);
      for (ObjectContent obj : objs) {
         List<DynamicProperty> props = obj.getPropSet();

         // Objects that come back with no properties get no entry, so callers must treat a missing
         // moid as "no data" rather than as a default state.
         if (!props.isEmpty()) {
            // Stays null when "runtime.powerState" is not requested; the VM is then reported as
            // not powered off, with a null power state.
            VirtualMachinePowerState vmPowerState = null;
            // Defaults to false, so when no quiesce property is requested the VM is reported as
            // unquiesced.
            Boolean isQuiesced = false;
            List<VcVmNicInfo> nicInfo = new ArrayList<>();
            CPVirtualMachine.VmRuntimeProperties vmRuntimeProperties = new CPVirtualMachine.VmRuntimeProperties();

            for (DynamicProperty prop : props) {
               if (prop.getName().equals("runtime.powerState")) {
                  vmPowerState = (VirtualMachinePowerState) prop.getVal();
               } else if (prop.getName().equals("runtime.host")) {
                  ManagedObjectReference hostMor = (ManagedObjectReference) prop.getVal();
                  if (hostMor != null) {
                     vmRuntimeProperties.setRuntimeHost(hostMor.getValue());
                  }
               } else if (prop.getName().equals("guest.net")) {
                  ArrayOfGuestNicInfo  guestNicInfoArr = (ArrayOfGuestNicInfo)prop.getVal();
                  List<GuestNicInfo> vmNics = guestNicInfoArr.getGuestNicInfo();
                  for (GuestNicInfo nic : vmNics) {
                     VcVmNicInfo tempNic = new VcVmNicInfo();
                     tempNic.network = nic.getNetwork();
                     List<VcVmIpAddressInfo> vmIpList = new ArrayList<>();
                     // A NIC without an IP config is still recorded, with an empty address list.
                     if (nic.getIpConfig() != null) {
                        List<NetIpConfigInfoIpAddress> ipConfigInfo = nic.getIpConfig().getIpAddress();
                        for (NetIpConfigInfoIpAddress ipConfig : ipConfigInfo) {
                           VcVmIpAddressInfo tempVmIp = new VcVmIpAddressInfo();
                           tempVmIp.ipAddress = ipConfig.getIpAddress();
                           tempVmIp.origin = ipConfig.getOrigin();
                           vmIpList.add(tempVmIp);
                        }
                     }
                     tempNic.ipAddressInfo = vmIpList;
                     nicInfo.add(tempNic);
                  }
               } else {
                  // Any property other than the three named above is read as the quiesce flag. The
                  // requested list may therefore hold at most one other property, and its value
                  // must be a non-null Boolean, because it is cast here and negated below.
                  isQuiesced = (Boolean) prop.getVal();
               }
            }

            ManagedObjectReference vmMor = obj.getObj();

            vmRuntimeProperties.setUnQuiesced(!isQuiesced);
            vmRuntimeProperties.setPoweredOff(vmPowerState == VirtualMachinePowerState.POWERED_OFF);
            vmRuntimeProperties.setPowerState(vmPowerState);
            vmRuntimeProperties.setNicNetwork(nicInfo);

            // Keyed by the moref value that vCenter returned for this object.
            vmRuntimeProperitesMap.put(vmMor.getValue(), vmRuntimeProperties);
         }
      }

      return vmRuntimeProperitesMap;
   }

   @Override
   public boolean isVmPoweredOff(String vmMoId) throws CPVcSubsystemException, CPVcException {
      // Suspended and powered-on VMs both give false.
      return getPowerState(vmMoId) == VirtualMachinePowerState.POWERED_OFF;
   }

   private VirtualMachinePowerState getPowerState(String vmMoId) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Getting power state for vm " + vmMoId);
      }

      return getSingleProperty(vmMoId, MoType.VIRTUAL_MACHINE, "runtime.powerState", VirtualMachinePowerState.class);
   }

   /**
    * Destroys an entity via vCenter server. This could result in removing a VM,
    * datastore, datacenter etc.
    *
    * @param moId The moId of the entity which needs to be destroyed/removed.
    * @param vcTaskCb TaskCompletionCallback which will notify success or failure of this call.
    */
   @Override
   public void destroyEntity(String moId, VcTaskCompletionCallback vcTaskCb) {
      Assert.that(StringUtils.isNotEmpty(moId), "The MoId should not be null.");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Destroying entity " + moId);
      }

      // The MANAGED_ENTITY type lets the same path destroy any kind of entity.
      final ManagedObjectReference mor = MoType.MANAGED_ENTITY.getMoRef(moId);

      // The constructor rejects null arguments, so a bad moref fails here before any async work
      // starts.
      DestroyEntityMethod destroyEntityMethod = new DestroyEntityMethod(this, mor);

      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod = new VcExceptionHandler<>(
            this, destroyEntityMethod, new VcOperationContext(VcOperationContext.VcOperation.DestroyEntity, mor));

      // No task result is expected; the callback is told only whether the destroy task succeeded.
      AsynchronousVcMethod asyncMethod = new AsynchronousVcMethod(this, exceptionHandlerMethod, false, vcTaskCb);

      asyncMethod.invoke();
   }

   @Override
   public void makeDirectory(final String directoryName, final String datacenterMoId) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(directoryName), "Invalid parameter: directoryName");
      Assert.that(StringUtils.isNotEmpty(datacenterMoId), "Invalid parameter: datacenterMoId");

      if (log.isDebugEnabled()) {
         log.debug("Make directory " + directoryName + " at datacenter " + datacenterMoId);
      }

      final ManagedObjectReference datacenter = MoType.DATACENTER.getMoRef(datacenterMoId);

      callVcMethod(new IVcMethodCall<Object>() {

         @Override
         public Object invoke() throws Exception {
            // The last argument makes vCenter create any missing parent directories.
            getService().makeDirectory(getFileManager(), directoryName, datacenter, true);
            return null;
         }
      }, new VcOperationContext(VcOperationContext.VcOperation.MakeDirectory, getFileManager()));
   }
}
