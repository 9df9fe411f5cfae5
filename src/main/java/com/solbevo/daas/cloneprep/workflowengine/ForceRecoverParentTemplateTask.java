package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;

/**
 * Adds no behaviour to RecoverParentTemplateTask; it differs only by its runtime class, which
 * checks that compare task classes can tell apart.
 */
public class ForceRecoverParentTemplateTask extends RecoverParentTemplateTask {

   /**
    * Parametrized constructor.
    *
    * @param request
    *           Parent VM recovery operation request.
    * @param vcConnection
    *           Registered VC connection {@link IVcConnection}.
    * @param parentVm
    *           Parent vm instance to be remediated.
    * @param operation
    *           Remediation action.
    * @throws CPException
    */
   public ForceRecoverParentTemplateTask(Request request, IVcConnection vcConnection, CPVirtualMachine parentVm,
         RecoverParentTemplateTask.RemediationAction operation) throws CPException {
      // All validation and action building happen in the superclass constructor.
      super(request, vcConnection, parentVm, operation);
   }
}
