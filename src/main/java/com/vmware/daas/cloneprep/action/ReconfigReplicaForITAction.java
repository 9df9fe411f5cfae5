/*
 * Stamps the replicas that match an internal template with that template's instance UUID. execute
 * looks the template up by MOID, finds the matching replicas for the current ClonePrep UUID and
 * reconfigures each replica in turn through reconfigReplicaForIT. Every path ends by invoking the
 * inherited callback with Success directly. A missing template, a failed or empty replica search
 * and failures on single replicas never fail the action.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

import java.util.Arrays;
import java.util.Set;

/***
 *Action for reconfiguring the replicas matching an internal template with the instance uuid of that template. 
 */

public class ReconfigReplicaForITAction extends VcAction {

    public static class ExecuteParam implements ActionInParam {
        private String itMoid;

        public ExecuteParam(String itMoid) {
            this.itMoid = itMoid;
        }
    }
    
    private static final CPLogger logger = new CPLogger(ReconfigReplicaForITAction.class);

    private String itMoid;
    private String rpMoid;

    
    
    public ReconfigReplicaForITAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {

        super(parentTask, vcConnection, rpMoid);
        this.rpMoid = rpMoid;
        this.mSharesNum = 5;
    }

    public void execute(ActionInParam actionParams) throws CPException {

        // actionParams must be this class's ExecuteParam; the cast is the only check made on it.
        ExecuteParam inParam = (ExecuteParam) actionParams;
        itMoid = inParam.itMoid;
        CPVirtualMachine itVM = vcConnection.getVirtualMachineByMoid(itMoid);
        if (itVM == null) {
             // The IT no longer exists
             vcCallback.invoke(VcTaskStatus.Success, null);
             return;
        }
            
        Set<String> matchingReplicaVMs = null;
        try {
            // The search is scoped by the UUID from the current ClonePrepContext and by the
            // template MOID. On a CPException the set stays null and the action ends with Success
            // below.
            matchingReplicaVMs = vcConnection.findMatchingReplicasForIT(ClonePrepContext.get().getClonePrepUuid(), itMoid);  
        } catch (CPException e) {
            // Failure is tolerated and only logged
            logger.warn("Failed to find matching replica for IT: " + itMoid, e);
        } 
       
        if (matchingReplicaVMs == null || matchingReplicaVMs.isEmpty()) {
                vcCallback.invoke(VcTaskStatus.Success, null);
                return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Reconfigure replica vms: " + Arrays.toString(matchingReplicaVMs.toArray()) + " with new " + VcConstants.ExtraConfigKey.CP_INTERNAL_TEMPLATE_UUID + " as: "
                    + itVM.getInstanceUuid());
        }
         
        // Each replica is tried on its own, so one failure does not stop the rest. For example,
        // with three replicas where the second fails, the first and third are still reconfigured
        // and Success is still reported.
        for (String replicaVmMoid : matchingReplicaVMs) {
            try {
                vcConnection.reconfigReplicaForIT(replicaVmMoid, itVM.getInstanceUuid());
             } catch (CPException e) {
                // Failure is tolerated and only logged
                 logger.warn("Failed to reconfigure replica: " + replicaVmMoid + "for IT: " + itMoid, e);
            }
        } 
        // If we failed reconfig of some replicas its alright. No retry required
        vcCallback.invoke(VcTaskStatus.Success, null);
    }
}
