/*
 * Sets a VM's instance UUID to a caller-supplied value and checks that VC actually applied it. The
 * constructor stores cloneUuid and swaps the inherited vcCallback for SetInstanceUuidCallback.
 * execute records the VM moid and submits a reconfigure spec carrying only instanceUuid. When that
 * task finishes, the callback reads config.instanceUuid back into resultingUuid and reports Error
 * unless it equals cloneUuid. execute and the callback share vmMoid and resultingUuid, so execute
 * must run before the callback fires.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPInvalidCloneUuidException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import org.apache.commons.lang3.StringUtils;

public class SetVmUuidAction extends VcAction {
   private static final CPLogger logger = new CPLogger(SetVmUuidAction.class);

   /**
    * Input for execute, wrapping the target VM; a null VM is rejected at construction.
    */
   public static class ExecuteParam implements ActionInParam {
      private final CPVirtualMachine vm;


      public ExecuteParam(CPVirtualMachine vm) {
         Assert.notNull(vm, "NULL vm passed.");
         this.vm = vm;
      }

      public CPVirtualMachine getVirtualMachine() {
         return this.vm;
      }

   }

   private final String cloneUuid;
   /**
    * Null until the callback reads the UUID back after a successful task. It is stored even when
    * it differs from cloneUuid, so getResultingUuid shows what VC reports.
    */
   private String resultingUuid;
   /**
    * Set by execute and read by the callback to query the same VM.
    */
   private String vmMoid;


   public SetVmUuidAction(Task parentTask, IVcConnection vcConnection, String cloneUuid, String rpMoid) {
      super(parentTask, vcConnection, rpMoid);
      Assert.notNull(vcConnection, "VC Connection is null.");
      Assert.that(StringUtils.isNotEmpty(cloneUuid), "Null param: cloneUuid", new Object[0]);

      this.cloneUuid = cloneUuid;

      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new SetVmUuidAction for Task " + parentTask);
      }

      // Replaces the callback set up by the superclass, so the completion of reconfigVm passes
      // through the UUID check.
      this.vcCallback = new SetInstanceUuidCallback(this);
      this.mSharesNum = 5;
   }

   public String getResultingUuid() {
      return this.resultingUuid;
   }


   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
                  "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
      ExecuteParam inParam = (ExecuteParam) actionParams;
      Assert.notNull(inParam.getVirtualMachine() != null, "NULL VM passed");
      CPVirtualMachine vm = inParam.getVirtualMachine();
      this.vmMoid = vm.getMoid();

      VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
      // Only instanceUuid is set in the spec, so the reconfigure touches no other setting.
      reconfigSpec.setInstanceUuid(this.cloneUuid);
      this.vcConnection.reconfigVm(this.vmMoid, reconfigSpec, this.vcCallback);
   }



   /**
    * A non-static inner class, so it can read the enclosing action's vmMoid and cloneUuid and
    * write resultingUuid.
    */
   public class SetInstanceUuidCallback extends VcCompletionCallback {
      private SetInstanceUuidCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus status, Object result) {
         // skip records that super.invoke has already been called on this path, so the finally
         // block forwards the original status only when no other outcome was reported.
         boolean skip = false;
         try {
            // A non-success status is forwarded unchanged, with no read-back.
            if (status != VcTaskStatus.Success) {
               skip = true;
               super.invoke(status, result);
               return;
            }

            // get instanceUuid for the VM
            try {
               // Reads the UUID back from VC after the reconfigure task reports success.
               resultingUuid = vcConnection.getSingleProperty(vmMoid, MoType.VIRTUAL_MACHINE,
                                                              "config.instanceUuid",
                                                              String.class);
            } catch (CPVcSubsystemException e) {
               logger.error("Failed to validate setting of instance UUID for VM: " + vmMoid, e);
               skip = true;
               super.invoke(VcTaskStatus.Error, e);
               return;
            } catch (CPVcException e) {
               logger.error("Failed to validate setting of instance UUID for VM: " + vmMoid, e);
               skip = true;
               super.invoke(VcTaskStatus.Error, e);
               return;
            }

            // For example, cloneUuid "u1" and a read-back of "u2" give Error with
            // CPInvalidCloneUuidException. Because cloneUuid is non-empty, a null read-back also
            // mismatches.
            if (StringUtils.equals(resultingUuid, cloneUuid) == false) {
               String message = "Client supplied clone uuid: " + cloneUuid + " for vm: " + vmMoid +
                     " did not get accepted by VC.  The clone instance UUID is shown as " + resultingUuid;
               logger.error(message);
               skip = true;
               super.invoke(VcTaskStatus.Error, new CPInvalidCloneUuidException(message));
            }
         } catch (Exception e) {
            logger.warn("Exception encountered during callback handling", e);
         } finally {
            // On a matching UUID, skip is still false here, so the original Success and result are
            // passed on.
            if (!skip) {
               super.invoke(status, result);
            }
         }
      }
   }
}
