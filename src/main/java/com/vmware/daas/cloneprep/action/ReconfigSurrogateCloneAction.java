/*
 * Reconfigures a surrogate clone VM so that it takes on the resync target's name, clone uuid, BIOS
 * uuid and guest info, and its NICs are rebuilt from the multi-NIC network plan. execute builds
 * the spec through createReconfigSpec, swaps in the device changes from handleNetworkMultiNic and
 * hands the spec to vcConnection.reconfigVm together with a ReconfigSurrogateCloneCallback. The
 * fields surrogateMoId, cloneUuid, cloneName, targetBiosUuid and instruction are filled during
 * execute and read later by that callback, so execute must run before the callback fires.
 * handleVcResult decides whether a failed reconfigure is retried.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.InvalidState;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ReconfigSurrogateCloneAction extends VcAction {
   private static final CPLogger logger = new CPLogger(ReconfigSurrogateCloneAction.class);

   /**
    * Extra config values supplied at construction; only the resync MAC address entry is read, and
    * only when the map is non-empty.
    */
   private final Map<VcConstants.ExtraConfigKey, String> additionalConfigs;
   protected CPVirtualMachine surrogate;
   protected String surrogateMoId;
   protected String cloneUuid;
   protected String cloneName;
   protected String targetBiosUuid;
   protected VcUtil.NetworkConfigInstruction instruction;
   private final Map<String, String> advConfigMap;
   private final Map<String, Set<String>> nicNetworkMoIdsMap;

   public ReconfigSurrogateCloneAction(Task parentTask, IVcConnection vcConnection, String rpMoid,
            Map<VcConstants.ExtraConfigKey, String> additionalConfigs, Map<String, Set<String>> nicNetworkMoIdsMap,
            Map<String, String> advConfigMap) {
      super(parentTask, vcConnection, rpMoid);
      this.additionalConfigs = additionalConfigs;
      this.nicNetworkMoIdsMap = nicNetworkMoIdsMap;
      this.advConfigMap = advConfigMap;
      this.vcCallback = new ReconfigSurrogateCloneCallback(this);
      mSharesNum = 5;
   }

   /**
    * Input for execute, holding the replica VM (the source of network settings and of the clone
    * uuid to compare against) and the surrogate clone to reconfigure. The constructor rejects a
    * null VM of either kind, while the password and preferred DC may be null.
    */
   public static class ExecuteParam implements ActionInParam {
      private final CPVirtualMachine replicaVm;
      private final CPVirtualMachine surrogateClone;
      private final String machinePassword;
      private final String preferredDc;

      public ExecuteParam(CPVirtualMachine replicaVm, CPVirtualMachine vm,
               String machinePassword, String preferredDc) {
         Assert.notNull(replicaVm, "NULL replicaVm passed.");
         Assert.notNull(vm, "NULL vm passed.");
         this.replicaVm = replicaVm;
         this.surrogateClone = vm;
         this.machinePassword = machinePassword;
         this.preferredDc = preferredDc;
      }

      public CPVirtualMachine getVirtualMachine() {
         return surrogateClone;
      }

      public CPVirtualMachine getReplicaVm() {
         return replicaVm;
      }

      public String getMachinePassword() {
         return machinePassword;
      }

      public String getPreferredDc() {
         return preferredDc;
      }
   }


   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      ExecuteParam inParam = (ExecuteParam) actionParams;
      String[] macAddresses = null;
      // Kept in fields so the completion callback can update the cache for this VM's moid after
      // the reconfigure finishes.
      surrogate = inParam.surrogateClone;
      Assert.notNull(surrogate, "Surrogate Clone is null");
      surrogateMoId = surrogate.getMoid();
      VirtualMachineConfigSpec reconfigSpec = createReconfigSpec(inParam);
      if (additionalConfigs != null && !additionalConfigs.isEmpty()) {
         // The value is a comma-separated list, so "a,b" becomes two MAC addresses for the NIC
         // plan; with no additional configs the array stays null.
         macAddresses = additionalConfigs.get(
                  VcConstants.ExtraConfigKey.GUESTINFO_RESYNC_MAC_ADDR).split(",");
      }
      instruction = handleNetworkMultiNic(inParam.getReplicaVm(),
               nicNetworkMoIdsMap, macAddresses, surrogate, true);
      // A null instruction or spec list leaves the spec's device changes as createReconfigSpec
      // built them.
      if (instruction != null && instruction.vdcSpecs != null) {
         // Clearing first means the spec carries only the NIC plan's edits, and entries whose
         // device is null are dropped rather than sent.
         reconfigSpec.getDeviceChange().clear();
         for (VirtualDeviceConfigSpec vdcSpec : instruction.vdcSpecs) {
            if (vdcSpec.getDevice() != null) {
               reconfigSpec.getDeviceChange().add(vdcSpec);
            }
         }
      }
      vcConnection.reconfigVm(surrogate.getMoid(), reconfigSpec,
               vcCallback);
   }

   protected VirtualMachineConfigSpec createReconfigSpec(ActionInParam actionParams)
            throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
               "ActionInParam is of the wrong type: "
                        + actionParams.getClass().getName());

      ExecuteParam inParam = (ExecuteParam) actionParams;

      Assert.notNull(inParam.getVirtualMachine(), "NULL VM passed");
      CPVirtualMachine surrogate = inParam.getVirtualMachine();
      CPVirtualMachine replicaVM = inParam.getReplicaVm();
      Assert.notNull(replicaVM, "NULL replica VM passed");

      // Both values are stored in fields because the Success branch of the callback writes them
      // into the VM cache.
      cloneName = surrogate.getResyncTargetName();
      cloneUuid = surrogate.getCloneUuid();
      logger.debug("Printing existing values, surrogateCloneUUID={}, "
               + "replicaCloneUUID={} and surrogateCloneName={}", cloneUuid, replicaVM.getCloneUuid(), surrogate.getName());
      // Without a clone uuid of its own, the surrogate's name is used as clone uuid
      if (cloneUuid == null || cloneUuid.equals(replicaVM.getCloneUuid())) {
         cloneUuid = surrogate.getName();
      }

      VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();

      // The surrogate is renamed to the resync target name, the same value that is used at the end
      // of the vm path below.
      reconfigSpec.setName(cloneName);
      Map<VcConstants.ExtraConfigKey, String> xConfig = new HashMap<>();
      xConfig.put(VcConstants.ExtraConfigKey.CP_CLONE_UUID, cloneUuid);
      // Advanced config entries are added after CP_CLONE_UUID, so a converted entry with that same
      // key would replace the clone uuid set just above.
      xConfig.putAll(Util.toExtraConfigs(this.advConfigMap));

      String machinePassword = inParam.getMachinePassword();
      // A null or empty password skips this step, so no password-derived entries are added.
      if (StringUtils.isNotEmpty(machinePassword)) {
         Util.constructMachinePassword(machinePassword,
                  surrogate.getComputerHostName(), cloneUuid, xConfig);
      }

      String preferredDc = inParam.getPreferredDc();
      // Only a null preferred DC is skipped; an empty string is still written to guest info.
      if(preferredDc != null) {
         xConfig.put(VcConstants.ExtraConfigKey.GUESTINFO_PREFERRED_DC, preferredDc);
      }

      //guestinfo vmpath
      String targetFolderMoId = surrogate.getResyncTargetFolderMoId();
      CPFolder folder = vcConnection.getFolderByMoid(targetFolderMoId);
      // The path is the target folder path plus the target name, for example folder "/dc/vm" and
      // name "clone1" give "/dc/vm/clone1".
      xConfig.put(VcConstants.ExtraConfigKey.GUESTINFO_VM_PATH, folder.getPath() + "/" + surrogate.getResyncTargetName());

      List<OptionValue> extraConfigs = VcUtil.constructExtraConfigs(xConfig);

      reconfigSpec.getExtraConfig().addAll(extraConfigs);

      targetBiosUuid = surrogate.getResyncTargetBiosUuid();
      // Throwing here makes execute fail before reconfigVm is called, so no partial reconfigure is
      // sent when the target BIOS uuid is unknown.
      if (targetBiosUuid == null) {
         throw new CPException(
                  "Unable to set bios uuid for surrogate clone. "
                  + "The target bios uuid is missing on extra config");
      }
      reconfigSpec.setUuid(targetBiosUuid);

      return reconfigSpec;
   }

   @Override
   protected void handleVcResult(VcTaskStatus status, Object result, RetryOperation retryOperation) {
      // Only errors change retryOperation. Of those, only an InvalidState fault from the VC
      // subsystem is retried, with a fixed delay; every other error stops retries.
      if (status == VcTaskStatus.Error) {
         retryOperation.retry = false;
         if (result instanceof CPVcSubsystemException) {
            MethodFault fault = ((CPVcSubsystemException) result).getVcFault();
            if (fault instanceof InvalidState) {
               retryOperation.retry = true;
               retryOperation.fixedDelay = true;
            }
         }
      }
   }

   public class ReconfigSurrogateCloneCallback extends VcCompletionCallback {

      private ReconfigSurrogateCloneCallback(VcAction action) {
         super(action);
      }

      /**
       * Success writes the new uuids and name into the connection's cache, and Error releases the
       * networks reserved by the NIC plan. A null or any other status does nothing of its own, yet
       * the finally block still passes every status to the base callback, and exceptions raised
       * here are logged instead of stopping that call.
       */
      @Override
      public void invoke(VcTaskStatus status, Object result) {
         try {
            if (status == null) {
               return;
            } else {
               switch (status) {
               case Success:
                  vcConnection.updateVmUuidsAndNameInCache(surrogateMoId, cloneUuid,
                           cloneName, targetBiosUuid);
                  break;
               case Error:
                  getAction().rollbackReservedNetworks(instruction);
                  break;
               default:
                  return;
               }
            }
         } catch (Exception e) {
            logger.warn("Exception encountered during callback handling", e);
         } finally {
            super.invoke(status, result);
         }

      }
   }
}
