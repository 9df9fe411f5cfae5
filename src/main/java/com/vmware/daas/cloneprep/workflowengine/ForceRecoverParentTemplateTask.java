/*
 * Adds no steps of its own: the constructor passes every argument straight to
 * RecoverParentTemplateTask, so this task runs the parent's recovery chain and differs only in its
 * runtime class.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;

public class ForceRecoverParentTemplateTask extends RecoverParentTemplateTask {

   public ForceRecoverParentTemplateTask(Request request,
                                  IVcConnection vcConnection,
                                  CPVirtualMachine replicaVm,
                                  RemediationAction action)
         throws CPException {
      super(request, vcConnection, replicaVm, action);
   }

}
