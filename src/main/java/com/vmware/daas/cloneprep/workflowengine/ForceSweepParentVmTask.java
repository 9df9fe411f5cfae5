package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;

import java.util.List;

/**
 * Sweeps one parent VM through SweepParentVmTask's flow, replacing only the deletion steps with a
 * fixed sequence.
 */
public class ForceSweepParentVmTask extends SweepParentVmTask implements ActionListGenerator {

   public ForceSweepParentVmTask(Request request,
                                 IVcConnection vcConnection,
                                 String replicaMoId,
                                 String parentMoId) throws CPException {
      super(request, vcConnection, replicaMoId, parentMoId);
   }

   @Override
   protected void createActionLinksForParentVmDeletion(String vmMoId, List<ActionLink> actionLinks) {
      actionLinks.add(createActionLinkForUnprotectVm(InternalVmType.PARENT, vmMoId));
      actionLinks.add(createActionLinkForPowerOffVm(vmMoId));
      actionLinks.add(createActionLinkForDeleteVm(vmMoId));
   }
}
