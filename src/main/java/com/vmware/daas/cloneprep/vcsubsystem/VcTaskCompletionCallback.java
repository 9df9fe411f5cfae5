package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.action.VcAction;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;

public interface VcTaskCompletionCallback {

   ProfileEntry getProfileEntry();
   /*
    * Invoke the completion routine with the input arguments.
    */
   public void invoke(VcTaskStatus taskStatus, Object result);
   /**
    * VcTaskCallbackManager logs a callback's exceptions only when this returns non-null.
    */
   VcAction getAction();
}
