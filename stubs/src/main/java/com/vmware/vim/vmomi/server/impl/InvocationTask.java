// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.server.impl;

import com.vmware.vim.vmomi.server.Activation;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * Calls the activation's method on its target with the arguments and the future; whatever the
 * method throws completes the future as its fault.
 */
public class InvocationTask implements Runnable {
   private final Activation activation;

   public InvocationTask(Activation activation) {
      this.activation = activation;
   }

   @Override
   public void run() {
      Object[] args = activation.getArguments() == null ? new Object[0] : activation.getArguments();
      Object[] withFuture = Arrays.copyOf(args, args.length + 1);
      withFuture[args.length] = activation.getFuture();
      try {
         activation.getMethod().getMethod().invoke(activation.getTarget(), withFuture);
      } catch (InvocationTargetException e) {
         Throwable cause = e.getCause();
         activation.getFuture().setException(cause instanceof Exception ? (Exception) cause : new Exception(cause));
      } catch (Exception e) {
         activation.getFuture().setException(e);
      }
   }
}
