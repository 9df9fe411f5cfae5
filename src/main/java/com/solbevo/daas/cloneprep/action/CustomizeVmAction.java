/*
 * Applies a named vCenter customization spec to a VM, choosing either a Sysprep domain-join or a
 * workgroup-join variant. The short constructor sets up workgroup mode. The long constructor
 * chains to it and then switches to domain-join with a computer name and an AD connection spec.
 * execute loads the spec by name, edits it in place through SysprepUtil, and sends it with the
 * inherited vcCallback.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.SysprepUtil;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.workflowengine.Task;
import com.solbevo.vim25hic.CustomizationSpec;

public class CustomizeVmAction extends VcAction {
   // private data members
   private static final CPLogger logger = new CPLogger(CustomizeVmAction.class);
   private String                   mVmMoId;
   // Name of the Spec needed to customize work group
   private String                   mSpecName;

   /**
    * Required for SysPrep Domain join
    */
   private String                   mComputerName;
   /**
    * These values are read only when mSysprepDomainJoinEnabled is true; in workgroup mode they
    * stay null.
    */
   private AdConfig.AdConnectionSpec mAdConnSpec;
   private boolean                  mSysprepDomainJoinEnabled;

   /*
    * Class to encapsulate Execute method input parameters
    */
   public static class ExecuteParam implements ActionInParam {
      private String mVmMoId;

      /**
       * No validation happens here; a null MoId is caught only when execute runs.
       */
      public ExecuteParam(String vmMoId) {
         mVmMoId = vmMoId;
      }

      public String getVmMoId() {
         return mVmMoId;
      }
   }

   /**
    * Constructor without SysPrep Domain join configuration
    */
   public CustomizeVmAction(Task parentTask, IVcConnection vc,
         String rpMoid, String specName) {
      super(parentTask, vc, rpMoid);
      mSpecName = specName;
      mSharesNum = 5;
      // Workgroup mode is the default. The domain-join constructor sets the flag back to true
      // after this constructor returns, so that assignment must stay after the this() call.
      mSysprepDomainJoinEnabled = false;
      logger.debug("Creating a new CustomizeVmAction with spec {} for Task {}", specName, parentTask);
   }

   /**
    * Constructor with configuration for SysPrep Domain join
    */
   public CustomizeVmAction(Task parentTask, IVcConnection vc,
         String rpMoid, String specName, String computerName,
         AdConfig.AdConnectionSpec AdConnSpec) {
      // Chaining first reuses the shared setup. The lines after it then override the join mode.
      this(parentTask, vc, rpMoid, specName);
      mComputerName = computerName;
      mAdConnSpec = AdConnSpec;
      mSysprepDomainJoinEnabled = true;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
            "ActionInParam is of the wrong type: "
                  + actionParams.getClass().getName());

      ExecuteParam params = (ExecuteParam) actionParams;
      mVmMoId = params.getVmMoId();
      // Only null is rejected; an empty MoId is passed through to vCenter.
      Assert.notNull(mVmMoId, "vm moid is null");

      // Read VM customization spec by Name
      CustomizationSpec custSpec
            = vcConnection.getVMCustomizationSpec(mSpecName);

      // Modify the SysPrep parameters if join to domain is needed
      if (mSysprepDomainJoinEnabled) {
         logger.info("Building VM customization spec {} for domain join with SysPrep for {}", mSpecName, mComputerName);
         // The spec fetched from the connection is mutated in place, and that modified object is
         // what customizeVm receives.
         SysprepUtil.buildVMCustomizationSpecforDomainJoin(
               custSpec, mComputerName, mAdConnSpec);
      } else {
         // Customize VM for workgroup join
         logger.info("Building VM customization spec {} for workgroup join with SysPrep for {}", mSpecName, mVmMoId);
         SysprepUtil.buildVMCustomizationSpecforWorkgroupJoin(custSpec);
      }
      logger.debug("Executing CustomizeVmAction on vm: {}", mVmMoId);
      // This class installs no callback of its own, so completion is handled by whatever callback
      // VcAction set up.
      vcConnection.customizeVm(mVmMoId, custSpec, vcCallback);
   }
}
