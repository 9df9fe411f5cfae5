package com.vmware.vdi.vlsi.invocation;

import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.impl.InvocationStep;

import java.util.concurrent.ExecutorService;

/**
 * Extension of {@InvocationStep} which will create a {@ViewAPIInvocationTask}
 */
public class ViewAPIInvocationStep extends InvocationStep {
   /**
    * Create a new {@ViewAPIInvocationStep}
    */
   public ViewAPIInvocationStep() {
   }

   /**
    * Create a new {@ViewAPIInvocationStep} with the given executor
    *
    * @param executor the executor to execute the {@ViewAPIInvocationTask} under
    */
   public ViewAPIInvocationStep(ExecutorService executor) {
      super(executor);
   }

   @Override
   public Runnable buildTask(Activation activation) {
      // Every activation runs as a ViewAPIInvocationTask, so each View API call gets the context
      // setup, counting and profiling done in its run method.
      return new ViewAPIInvocationTask(activation);
   }
}
