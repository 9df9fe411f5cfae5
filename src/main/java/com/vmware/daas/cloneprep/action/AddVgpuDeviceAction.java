/*
 * Adds one vGPU device to a clone VM: a PCI passthrough device whose vmiop backing names the
 * configured vGPU profile, sent as a single ADD device change in reconfigVm. execute replaces the
 * inherited vcCallback with AddVgpuDeviceCallback. On success, that callback asks the connection
 * to add the clone to the VM cache asynchronously, then passes the status and result on to the
 * base callback.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualPCIPassthrough;
import com.vmware.vim25hic.VirtualPCIPassthroughVmiopBackingInfo;

public class AddVgpuDeviceAction extends VcAction {
   private static final CPLogger logger = new CPLogger(AddVgpuDeviceAction.class);
   /**
    * Set once by the constructor, which requires it to be non-empty.
    */
   private String vGpuProfile;
   /**
    * Written by execute before the reconfigure starts and read later by the callback when it adds
    * the VM to the cache.
    */
   private String cloneMoid;


   public class AddVgpuDeviceCallback extends VcAction.VcCompletionCallback {

      private AddVgpuDeviceCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus status, Object result) {
         // Cache failures are not hard failures: the finally block hands the original status and
         // result to the base callback whether the cache call succeeds or throws. The return in
         // the catch does not skip it.
         try {
            if (status == VcTaskStatus.Success) {
               // add the clone vm to the VM cache after vgpu has been added
               vcConnection.addVmsToCacheAsync(cloneMoid, null);
            }
         } catch (Exception e) {
            logger.warn("Exception encountered during callback handling", e);
            //this call returns success even if vm add to cache fails
            //It is not a hard failure
            return;
         } finally {
            //invoke the base class
            super.invoke(status, result);
         }
      }
   }

   public static class ExecuteParam implements ActionInParam {
      private final String cloneMoid;

      public ExecuteParam(String cloneMoid) {
         Assert.notNull(cloneMoid, "NULL vm moid passed.");
         this.cloneMoid = cloneMoid;
      }

      public String getCloneMoId() {
         return this.cloneMoid;
      }
   }

   public AddVgpuDeviceAction(Task parentTask, IVcConnection vcConnection, String rpMoid, String vGpuProfile) {
      super(parentTask, vcConnection, rpMoid);
      Assert.notNullOrEmpty(vGpuProfile, "vGPU profile cannot be null or empty");
      mSharesNum = 5;
      this.vGpuProfile = vGpuProfile;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
            "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
      ExecuteParam inParam = (ExecuteParam) actionParams;
      // The callback must be installed before reconfigVm so the reconfigure's completion goes
      // through the cache step.
      this.vcCallback = new AddVgpuDeviceCallback(this);
      Assert.notNull(inParam.getCloneMoId(), "NULL VM passed for AddVgpuDeviceAction");
      this.cloneMoid = inParam.getCloneMoId();
      VirtualPCIPassthrough passthruDevice = new VirtualPCIPassthrough();
      VirtualPCIPassthroughVmiopBackingInfo vmiopBackingInfo = new VirtualPCIPassthroughVmiopBackingInfo();
      vmiopBackingInfo.setVgpu(this.vGpuProfile);
      passthruDevice.setBacking(vmiopBackingInfo);

      VirtualDeviceConfigSpec vgpuDeviceConfigSpec = new VirtualDeviceConfigSpec();
      vgpuDeviceConfigSpec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
      vgpuDeviceConfigSpec.setDevice(passthruDevice);
      VirtualMachineConfigSpec vmReconfigSpec = new VirtualMachineConfigSpec();
      vmReconfigSpec.getDeviceChange().add(vgpuDeviceConfigSpec);

      this.vcConnection.reconfigVm(this.cloneMoid, vmReconfigSpec, this.vcCallback);
   }
}
