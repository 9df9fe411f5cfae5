/*
 * Binds one REST session to calls on managed objects. Each invoke passes that session to the
 * adapter server, so every call made through one instance runs in the same session, whichever
 * managed object or method it targets.
 */
package com.vmware.vdi.vlsi.rest.reflect.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.server.AdapterServer;

/**
 * One REST call made on the managed objects in the caller's REST session.
 */
public class VlsiInvocation {
   private final SessionRestImpl restSession;

   public VlsiInvocation(SessionRestImpl restSession) {
      this.restSession = restSession;
   }

   /**
    * Runs the method on the managed object, in the REST session, in the newest API version.
    *
    * @return the value the method completed its future with
    */
   public Object invoke(AdapterServer adapter, ManagedObjectReference ref, String methodName, Object[] args)
         throws Exception {
      return adapter.invoke(restSession, null, ref, methodName, args, null);
   }
}
