// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.types.VmodlMethod;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.session.Session;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * One call of a managed object method: target, method, arguments, the caller's session and
 * request, and the future the method completes.
 */
public class Activation {
   private final ManagedObject target;
   private final VmodlMethod method;
   private final Object[] arguments;
   private final Session session;
   private final Request request;
   private final VmodlVersion version;
   private final CompletableFuture<Object> result = new CompletableFuture<>();
   private final ServerFuture<Object> future = new ServerFuture<Object>() {
      @Override
      public void set() {
         result.complete(null);
      }

      @Override
      public void set(Object value) {
         result.complete(value);
      }

      @Override
      public void setException(Exception fault) {
         result.completeExceptionally(fault);
      }

      @Override
      public Activation getActivation() {
         return Activation.this;
      }
   };

   public Activation(ManagedObject target, VmodlMethod method, Object[] arguments, Session session,
                     Request request, VmodlVersion version) {
      this.target = target;
      this.method = method;
      this.arguments = arguments;
      this.session = session;
      this.request = request;
      this.version = version;
   }

   public ManagedObject getTarget() {
      return target;
   }

   public VmodlMethod getMethod() {
      return method;
   }

   public Object[] getArguments() {
      return arguments;
   }

   public Session getSession() {
      return session;
   }

   public Request getRequest() {
      return request;
   }

   public VmodlVersion getVersion() {
      return version;
   }

   public ServerFuture<Object> getFuture() {
      return future;
   }

   /**
    * Waits until the method has completed the future, then returns its value or throws its fault.
    */
   public Object getResult() throws Exception {
      try {
         return result.get();
      } catch (ExecutionException e) {
         throw (Exception) e.getCause();
      }
   }
}
