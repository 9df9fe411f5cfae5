/*
 * Reconfigures a surrogate clone with a spec that holds nothing but the advanced config entries,
 * which are converted to extra config options. execute pulls the VM out of ExecuteParam, builds
 * the spec and passes it to vcConnection.reconfigVm with the inherited vcCallback. No name, uuid
 * or device changes are set.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReconfigSurrogateCloneAction66 extends VcAction
{

   protected CPVirtualMachine surrogate;
   private final Map<String, String> advConfigMap;

   public ReconfigSurrogateCloneAction66(Task parentTask,
         IVcConnection vcConnection, String rpMoid,
         Map<String, String> advConfigMap) {
      super(parentTask, vcConnection, rpMoid);
      this.advConfigMap = advConfigMap;
      mSharesNum = 5;
   }

   /**
    * Wraps the surrogate VM to reconfigure and rejects null at construction.
    */
   public static class ExecuteParam implements ActionInParam
   {
      private final CPVirtualMachine surrogateClone;

      public ExecuteParam(CPVirtualMachine vm) {
         Assert.notNull(vm, "NULL vm passed.");
         this.surrogateClone = vm;
      }
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      ExecuteParam inParam = (ExecuteParam) actionParams;
      // Stored in a field, so the VM stays reachable from this action after execute returns.
      surrogate = inParam.surrogateClone;
      Assert.notNull(surrogate, "Surrogate Clone is null");
      VirtualMachineConfigSpec reconfigSpec = createReconfigSpec();
      vcConnection.reconfigVm(surrogate.getMoid(), reconfigSpec, vcCallback);

   }

   protected VirtualMachineConfigSpec createReconfigSpec() throws CPException {

      VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
      Map<VcConstants.ExtraConfigKey, String> xConfig = new HashMap<>();
      // The advanced config map is the spec's only content; an empty map still yields a
      // reconfigure with no extra config entries.
      xConfig.putAll(Util.toExtraConfigs(this.advConfigMap));

      List<OptionValue> extraConfigs = VcUtil.constructExtraConfigs(xConfig);
      reconfigSpec.getExtraConfig().addAll(extraConfigs);

      return reconfigSpec;
   }

}
