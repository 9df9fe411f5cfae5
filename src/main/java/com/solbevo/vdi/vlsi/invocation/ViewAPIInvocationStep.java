/*
 * Gives the invocation framework a step whose tasks wrap each activation in a
 * ViewAPIInvocationTask, which adds counting, profiling and context handling around the call.
 */
package com.solbevo.vdi.vlsi.invocation;

import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.impl.InvocationStep;

import java.util.concurrent.ExecutorService;

public class ViewAPIInvocationStep extends InvocationStep {

   
   public ViewAPIInvocationStep() {
      super();
   }

   public ViewAPIInvocationStep(final ExecutorService executor) {
      super(executor);
   }

   
   /**
    * Called once per activation; the returned task carries that activation.
    */
   @Override
   public Runnable buildTask(final Activation activation) {
      return new ViewAPIInvocationTask(activation);
   }

}
