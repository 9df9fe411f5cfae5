/*
 * Makes sure CBRC digest is enabled on a replica VM's disks. execute first asks VC for digest info
 * on every disk through checkDigestInfoResults. If any disk reports no info, the check fails and
 * the error goes straight to vcCallback. Otherwise flat ver2 disks that need it get an EDIT spec
 * with digest enabled and the VM is reconfigured; when no disk needs a change, vcCallback is given
 * Success at once without calling VC.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.VirtualMachineHelper;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcOperationContext;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.CbrcDeviceSpec;
import com.vmware.vim25hic.CbrcDigestInfoResult;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.VirtualDeviceBackingInfo;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualDisk;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import java.util.ArrayList;
import java.util.List;

public class ReconfigureCBRCDigestAction extends VcAction {
   /**
    * Names the replica VM by moid and carries a flag that forces the digest edit onto every flat
    * ver2 disk, even where digest already reads as enabled.
    */
   public static class ExecuteParam implements ActionInParam {

      private final String replicaMoId;
      private boolean replicaMONF;

      public ExecuteParam(String vmMoId, boolean replicaMONF) {
         Assert.notNull(vmMoId, "NULL vm passed.");
         this.replicaMoId = vmMoId;
         this.replicaMONF = replicaMONF;
      }

      public String getReplicaMoId() {
         return replicaMoId;
      }

      public boolean isReplicaMONF() {
         return replicaMONF;
      }
   }

   private static final CPLogger logger = new CPLogger(ReconfigureCBRCDigestAction.class);

   public ReconfigureCBRCDigestAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
      super(parentTask, vcConnection, rpMoid);
      Assert.notNull(vcConnection, "VC connection is null.");
      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new ReconfigureCBRCDigestAction for Task " + parentTask);
      }

      mSharesNum = 5;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
               "ActionInParam is of the wrong type: " + actionParams.getClass().getName());

      ExecuteParam inParam = (ExecuteParam) actionParams;
      String vmMoId = inParam.getReplicaMoId();
      Assert.notNull(vmMoId, "replicaMoId is null");
      boolean reconfigRequired = false;
      VirtualDisk[] vmDisks = vcConnection.getVMDisks(vmMoId);
      try {
         // A failed check is reported to the callback as an Error with the exception as result,
         // and no reconfigure is attempted.
         checkDigestInfoResults(vmMoId, vmDisks);
      } catch (CPException e) {
         vcCallback.invoke(VcTaskStatus.Error, e);
         return;
      }
      List<VirtualDeviceConfigSpec> deviceChanges = new ArrayList<>();
      for (VirtualDisk disk : vmDisks) {
         VirtualDeviceBackingInfo devBacking = disk.getBacking();
         if (devBacking instanceof VirtualDiskFlatVer2BackingInfo) {
            // For example, with two flat disks where only one has digest off and the flag is
            // false, one EDIT spec is built; with the flag true, both are. Disks with other
            // backing types are never edited.
            if (inParam.isReplicaMONF()
                  || !((VirtualDiskFlatVer2BackingInfo) devBacking).isDigestEnabled()) {
               logger.warn("ReplicaMONF is:" + inParam.isReplicaMONF() + " DIGEST enabled is: "
                     + ((VirtualDiskFlatVer2BackingInfo) devBacking).isDigestEnabled()
                     + " after enableCBRCDigest on vm " + vmMoId + ":" + disk.getKey()
                     + ". Recovering!!");
               ((VirtualDiskFlatVer2BackingInfo) devBacking).setDigestEnabled(true);
               VirtualDeviceConfigSpec deviceSpec = new VirtualDeviceConfigSpec();
               deviceSpec.setDevice(disk);
               deviceSpec.setOperation(VirtualDeviceConfigSpecOperation.EDIT);
               deviceChanges.add(deviceSpec);
               reconfigRequired = true;
            }
         }
      }

      if (reconfigRequired) {
         VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
         VirtualMachineHelper.addDeviceChanges(deviceChanges, reconfigSpec);
         vcConnection.reconfigVm(vmMoId, reconfigSpec, vcCallback);
      } else {
         // Nothing to change counts as success, with a null result, so the action completes
         // without a VC task.
         vcCallback.invoke(VcTaskStatus.Success, null);
      }
   }

   /**
    * Builds one CbrcDeviceSpec per disk, all pointing at the same VM, and sends them in a single
    * query. A null result list, or any result without info, throws. A result that carries a fault
    * becomes a CPVcSubsystemException holding that fault; otherwise the message is "Digest not
    * enabled".
    */
   private void checkDigestInfoResults(String vmMoId, VirtualDisk[] vmDisks) throws CPException {
      List<CbrcDeviceSpec> cbrcDeviceSpecs = new ArrayList<>();

      for (VirtualDisk disk : vmDisks) {
         CbrcDeviceSpec deviceSpec = new CbrcDeviceSpec();
         deviceSpec.setDeviceKey(disk.getKey());
         ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
         deviceSpec.setVm(vmMor);
         cbrcDeviceSpecs.add(deviceSpec);
      }

      try {
         List<CbrcDigestInfoResult> results = vcConnection.queryDigestInfo(cbrcDeviceSpecs);
         if (results == null) {
            throw new CPException("NULL Digest info result");
         }
         for (CbrcDigestInfoResult result : results) {
            if (result.getInfo() == null) {
               VcOperationContext vcOperationContext = new VcOperationContext(
                     VcOperationContext.VcOperation.QueryDigestInfo);
               if (result.getFault() != null) {
                  throw new CPVcSubsystemException(result.getFault(), vcOperationContext);
               } else {
                  throw new CPException("Digest not enabled");
               }
            }
         }
      } catch (CPInternalErrorException | RuntimeFaultFaultMsg | CPVcConnectionException e) {
         logger.warn("QueryDigestInfo on " + vmMoId + " threw " + e);
         throw new CPException("Error in QueryDigestInfo", e);
      }
   }
}
