// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.server.impl;

import com.vmware.vim.vmomi.server.Activation;

import java.util.concurrent.ExecutorService;

/**
 * Runs each call as the task it builds: on the given executor, or else on the caller's thread.
 */
public class InvocationStep {
   private final ExecutorService executor;

   public InvocationStep() {
      this(null);
   }

   public InvocationStep(ExecutorService executor) {
      this.executor = executor;
   }

   public Runnable buildTask(Activation activation) {
      return new InvocationTask(activation);
   }

   public void invoke(Activation activation) {
      Runnable task = buildTask(activation);
      if (executor == null) {
         task.run();
      } else {
         executor.execute(task);
      }
   }
}
