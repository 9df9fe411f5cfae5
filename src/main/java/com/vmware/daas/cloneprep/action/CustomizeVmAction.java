/*
 * Applies a named VC customization spec to a VM, choosing between a domain-join and a
 * workgroup-join Sysprep setup. The four-argument constructor leaves domain join off. The
 * six-argument constructor chains to it and switches domain join on, supplying a computer name and
 * an AD connection spec. execute fetches the spec by name, lets SysprepUtil fill it in, and passes
 * it with the inherited callback to customizeVm.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.SysprepUtil;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.CustomizationSpec;

/**
 * This class invokes vc task to customize vm.
*/
public class CustomizeVmAction extends VcAction {
   private static final CPLogger logger = new CPLogger(CustomizeVmAction.class);

   private String vmMoId;
   private String specName;
   private String computerName;
   private AdConfig.AdConnectionSpec AdConnSpec;
   private boolean sysprepDomainJoinEnabled;


   public static class ExecuteParam implements ActionInParam {
      private String vmMoId;

      /**
       * There is no check here, so a null MoId is accepted; execute is where it gets rejected.
       */
      public ExecuteParam (String vmMoId) {
         this.vmMoId = vmMoId;
      }

      public String getVmMoId() {
         return vmMoId;
      }
   }

   public CustomizeVmAction(Task parentTask, IVcConnection vcConnection, String rpMoid, String specName) {
      super(parentTask, vcConnection, rpMoid);
      this.specName = specName;
      this.mSharesNum = 5;
      // Stays false unless the six-argument constructor runs, and in that case execute takes the
      // domain-join branch.
      this.sysprepDomainJoinEnabled = false;
      logger.debug("Creating a new CustomizeVmAction with spec {} for Task {}", specName, parentTask);
   }

   public CustomizeVmAction(Task parentTask, IVcConnection vcConnection, String rpMoid, String specName, String computerName,
           AdConfig.AdConnectionSpec AdConnSpec) {
      this(parentTask, vcConnection, rpMoid, specName);
      this.computerName = computerName;
      this.AdConnSpec = AdConnSpec;
      this.sysprepDomainJoinEnabled = true;
   }

   public void execute(ActionInParam actionParams)
           throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: " +
              actionParams.getClass().getName());
      ExecuteParam param = (ExecuteParam)actionParams;
      vmMoId = param.getVmMoId();
      Assert.notNull(vmMoId, "vm moid is null");

      // The returned spec object is changed in place by SysprepUtil below. Those calls return
      // nothing that is used, so the object passed to customizeVm is this same instance.
      CustomizationSpec spec = vcConnection.getVMCustomizationSpec(specName);

      if (sysprepDomainJoinEnabled) {
         logger.info("Building VM customization spec {} for domain join with SysPrep for {}", specName, computerName);
         SysprepUtil.buildVMCustomizationSpecforDomainJoin(spec, computerName, AdConnSpec);
      }
      else {
         // Logs the VM MoId rather than computerName, because computerName is null when the
         // four-argument constructor was used.
         logger.info("Building VM customization spec {} for workgroup join with SysPrep for {}", specName, vmMoId);
         SysprepUtil.buildVMCustomizationSpecforWorkgroupJoin(spec);
      }

      logger.debug("Executing CustomizeVmAction on vm: {}", vmMoId);
      vcConnection.customizeVm(vmMoId, spec, vcCallback);
   }
}
