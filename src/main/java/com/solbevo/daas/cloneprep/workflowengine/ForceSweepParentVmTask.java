/*
 * Forcibly removes a parent VM by replacing the parent-deletion steps of SweepParentVmTask with a
 * fixed unprotect, power-off and delete sequence.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.internalvm.InternalVmType;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;

import java.util.List;

public class ForceSweepParentVmTask extends SweepParentVmTask implements ActionListGenerator {

    public ForceSweepParentVmTask(Request request, IVcConnection vcConnection, String replicaMoId, String parentMoId) throws CPException {
      super(request, vcConnection, replicaMoId, parentMoId);
   }

    @Override
    protected void createActionLinksForParentVmDeletion(String vmMoId, List<ActionLink> actionLinks) {
        actionLinks.add(createActionLinkForUnprotectVm(InternalVmType.PARENT, vmMoId));
        actionLinks.add(createActionLinkForPowerOffVm (vmMoId));
        actionLinks.add(createActionLinkForDeleteVm(vmMoId));
    }
}
