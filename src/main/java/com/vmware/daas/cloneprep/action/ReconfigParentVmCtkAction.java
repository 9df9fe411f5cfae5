/*
 * Submits a vCenter reconfig of a parent VM that blanks its ctkEnabled extraConfig entries.
 * execute stores the parent MOID from ExecuteParam, builds the spec in createReconfigSpec and
 * passes it to reconfigVm together with ReconfigParentVmCtkActionCallback. The callback reads the
 * stored MOID for its warning when the task ends, so the field is set before submission.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Remove the ctkEnabled entries from the extraConfig of the parent VM.
 * A failed removal is only logged; the action still completes successfully.
 */
public class ReconfigParentVmCtkAction extends VcAction {
    public class ReconfigParentVmCtkActionCallback extends VcCompletionCallback {
        private ReconfigParentVmCtkActionCallback(VcAction action) {
            super(action);
        } 

        public void invoke(VcTaskStatus status, Object result) {
           // The task's real status and result are dropped: the base callback always receives
           // Success with a null result, so no later step sees the outcome of the reconfig.
           if(status != VcTaskStatus.Success)
           {
               log.warn("Removal of ctkEnabled entry of parent vm " + parentVmMoId + " didn't succeed. As a result instant clone might fail.");
           }
           super.invoke(VcTaskStatus.Success, null);
        }    
    }

    public static class ExecuteParam implements ActionInParam {
        private final String parentVmMoId;

        public ExecuteParam(String parentVmMoId) {
            Assert.notNull(parentVmMoId, "parentVmMoId is null.");

            this.parentVmMoId = parentVmMoId;
        }
    }

    private static final CPLogger log = new CPLogger(ReconfigParentVmCtkAction.class);

    private String parentVmMoId;

    public ReconfigParentVmCtkAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {

        super(parentTask, vcConnection, rpMoid);
        this.vcCallback = new ReconfigParentVmCtkActionCallback(this);
        this.mSharesNum = 5;
    }

    public void execute(ActionInParam actionParams) throws CPException {

        // actionParams must be this class's ExecuteParam; the cast is the only check made on it.
        ExecuteParam inParam = (ExecuteParam) actionParams;
        parentVmMoId = inParam.parentVmMoId;

        VirtualMachineConfigSpec reconfigSpec = createReconfigSpec();
         
        if(log.isDebugEnabled()){
            log.debug("About to remove the ctkEnabled entry of parent vm " + parentVmMoId);
        }
        
        vcConnection.reconfigVm(parentVmMoId, reconfigSpec, vcCallback);
    }

    protected VirtualMachineConfigSpec createReconfigSpec() throws CPException {

        VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
    
        // Both keys go into one spec, so a single reconfig task covers them. constructExtraConfigs
        // turns each key and value pair into an OptionValue.
        Map<VcConstants.ExtraConfigKey, String> xConfig = new HashMap<>();
        // Empty values remove the ctkEnabled entries.
        xConfig.put(VcConstants.ExtraConfigKey.CTK_ENABLED, "");
        xConfig.put(VcConstants.ExtraConfigKey.SCSI_0_CTK_ENABLED, "");
        List<OptionValue> extraConfigs = VcUtil.constructExtraConfigs(xConfig);
        reconfigSpec.getExtraConfig().addAll(extraConfigs);
          
        return reconfigSpec;
    }
}
