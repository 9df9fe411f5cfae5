/*
 * Adds a vGPU PCI passthrough device with a fixed profile to a clone VM, then copies
 * cloneprep-prefixed PCI passthrough extra-config entries onto their plain keys. execute submits
 * two reconfigurations through the VC connection, and both report to an AddVgpuDeviceCallback. On
 * success, that callback queues the clone for the VM cache before running the base completion
 * handling. The entries for the second reconfiguration come from getPCIPassthruParams, which reads
 * the VM's current extra config.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.vcsubsystem.VirtualMachine;
import com.solbevo.daas.cloneprep.workflowengine.Task;
import com.solbevo.vim25hic.OptionValue;
import com.solbevo.vim25hic.VirtualDeviceConfigSpec;
import com.solbevo.vim25hic.VirtualDeviceConfigSpecOperation;
import com.solbevo.vim25hic.VirtualMachineConfigSpec;
import com.solbevo.vim25hic.VirtualPCIPassthrough;
import com.solbevo.vim25hic.VirtualPCIPassthroughVmiopBackingInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Action that modifies the VM's config spec by adding a vGPU device with the given profile.
 */
public class AddVgpuDeviceAction extends VcAction {

   /**
    * Completion callback used by both reconfigurations in execute. It reads the outer action's
    * cloneMoid.
    */
   public class AddVgpuDeviceCallback extends VcCompletionCallback {
      private AddVgpuDeviceCallback(VcAction action) {
         super(
               action
         );
      }

      @Override
      public void invoke(VcTaskStatus status, Object inParam) {
         try {
            // Only a successful task queues the clone for caching. The catch keeps a cache failure
            // from stopping the base callback in the finally block.
            if (status == VcTaskStatus.Success) {
               vcConnection.addVmsToCacheAsync(cloneMoid, null);
            }
         } catch (Exception ex) {
            LOGGER.warn("Exception encountered during callback handling", ex);
         } finally {
            // Always invoke the base callback
            super.invoke(status, inParam);
         }
      }
   }

   /**
    * Identifies the VM to reconfigure. A null id is rejected at construction.
    */
   public static class ExecuteParam implements ActionInParam {
      private final String vmMoId;

      /**
       * AddVgpuDeviceAction parameters
       *
       * @param vmMoId The VM MO id
       */
      public ExecuteParam(String vmMoId) {
         Assert.notNull(vmMoId, "NULL vm moid passed.");
         this.vmMoId = vmMoId;
      }

      public String getVmMoId() {
         return this.vmMoId;
      }
   }

   private static final CPLogger LOGGER = new CPLogger(AddVgpuDeviceAction.class);
   // Match existing PCI passthru values in order to not overwrite them
   private static final Pattern ALL_PCI_PASSTHRU_MATCHER =
         Pattern.compile("^cloneprep.pciPassthru.*|^pciPassthru.*", Pattern.CASE_INSENSITIVE);

   /**
    * Profile name set on the vmiop backing of the added device. The constructor checks that it is
    * non-empty.
    */
   private String vGpuProfile;
   /**
    * VM id taken from ExecuteParam. The callback reads it when a reconfiguration succeeds.
    */
   private String cloneMoid;

   public AddVgpuDeviceAction(
         Task parentTask, IVcConnection vcConnection, String rpMoid, String vGpuProfile) {
      super(parentTask, vcConnection, rpMoid);
      Assert.notNullOrEmpty(vGpuProfile, "vGPU profile cannot be null or empty");
      mSharesNum = 5;
      this.vGpuProfile = vGpuProfile;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(
            actionParams instanceof ExecuteParam,
            "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
      ExecuteParam inParam = (ExecuteParam) actionParams;
      // Replaces the inherited vcCallback, so both reconfigurations below report through
      // AddVgpuDeviceCallback.
      vcCallback = new AddVgpuDeviceCallback(this);

      Assert.notNull(inParam.getVmMoId(), "NULL VM passed for AddVgpuDeviceAction");
      cloneMoid = inParam.getVmMoId();
      // Only the backing, carrying the vGPU profile, is set on the device. Other device properties
      // are left unset.
      VirtualPCIPassthrough passthruDevice = new VirtualPCIPassthrough();

      VirtualPCIPassthroughVmiopBackingInfo backing = new VirtualPCIPassthroughVmiopBackingInfo();
      backing.setVgpu(vGpuProfile);
      passthruDevice.setBacking(backing);

      VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
      spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
      spec.setDevice(passthruDevice);

      VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
      reconfigSpec.getDeviceChange().add(spec);

      // 1. Add the vGPU device
      vcConnection.reconfigVm(cloneMoid, reconfigSpec, vcCallback);

      // A fresh spec, so the second request carries only extra config and not the device change
      // again.
      reconfigSpec = new VirtualMachineConfigSpec();

      // 2. Write the cloneprep-prefixed PCI passthru values under their plain keys,
      //    skipping keys that already exist on the VM.
      List<OptionValue> extraConfigToWrite = getPCIPassthruParams(inParam);
      reconfigSpec.getExtraConfig().addAll(extraConfigToWrite);
      vcConnection.reconfigVm(cloneMoid, reconfigSpec, vcCallback);
   }

   /**
    * Returns new entries that map each cloneprep-prefixed PCI passthrough key to its plain key,
    * skipping any plain key the VM already has. Throws CPException if the VM cannot be found.
    */
   private List<OptionValue> getPCIPassthruParams(ExecuteParam actionParams) throws CPException {
      String vmMoid = actionParams.getVmMoId();
      VirtualMachine vm = vcConnection.getVirtualMachine(vmMoid);
      if (vm == null) {
         throw new CPException(String.format("Failed to retrieve VM by moid %s", vmMoid));
      }

      // Matches keys that start with "cloneprep.pciPassthru" or "pciPassthru", in any letter case.
      List<OptionValue> extraConfig = vm.getMatchedExtraConfigList(ALL_PCI_PASSTHRU_MATCHER);
      // The map of all matched keys lets the loop check whether a plain key is already present.
      Map<String, Object> extraConfigMap =
            extraConfig.stream().collect(Collectors.toMap(OptionValue::getKey, OptionValue::getValue));
      List<OptionValue> extraConfigBackup = new ArrayList<>();

      StringBuilder builderIgnoredOptionValues = null;
      StringBuilder builderWriteOptionValues = null;

      // The builders are created only at debug level and otherwise stay null, so each use below is
      // guarded by the same check.
      if (LOGGER.isDebugEnabled()) {
         builderIgnoredOptionValues = new StringBuilder();
         builderWriteOptionValues = new StringBuilder();
      }

      for (OptionValue extraConfigVal : extraConfig) {
         OptionValue optVal = new OptionValue();
         String key = extraConfigVal.getKey();
         // Example: "cloneprep.pciPassthru0.cfg.a" becomes "pciPassthru0.cfg.a". A key without the
         // prefix stays unchanged, so it is always found in the map and skipped.
         key = key.replaceFirst("cloneprep.", "");
         // Example: with cloneprep.pciPassthru0.x=1 and pciPassthru0.x=2 both present, nothing is
         // written for pciPassthru0.x and the value 2 stays.
         if (extraConfigMap.containsKey(key)) {
            // Option value already exists
            if (LOGGER.isDebugEnabled()) {
               builderIgnoredOptionValues.append(key).append('=').append(extraConfigVal.getValue()).append(";");
            }
            continue;
         }

         optVal.setKey(key);
         optVal.setValue(extraConfigVal.getValue());

         if (LOGGER.isDebugEnabled()) {
            builderWriteOptionValues.append(optVal.getKey()).append('=').append(optVal.getValue()).append(";");
         }

         // Only entries missing under their plain key reach this line. If there are none, the list
         // is empty and the second reconfiguration carries no extra config.
         extraConfigBackup.add(optVal);
      }

      if (LOGGER.isDebugEnabled()) {
         LOGGER.debug("Ignoring existing PCIpassthru: {}. Applying: {}",
               builderIgnoredOptionValues, builderWriteOptionValues);
      }

      return extraConfigBackup;
   }
}
