/*
 * Exposes name validation as a managed object. Each validateName call builds a ValidatorManager
 * from the calling thread's ViewAPIContext and completes the future with its response.
 */
package com.solbevo.vdi.vlsi.server.utils;

import com.solbevo.vdi.vlsi.binding.vdi.utils.Validator;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ValidatorServer extends ManagedObjectBase implements Validator {

   public ValidatorServer(String moId, AdapterServer adapterServer) {
      super(moId, adapterServer);
   }

   @Override
   public void validateName(ValidationSpec spec, Future<ValidationResponse> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ValidatorManager mgr = new ValidatorManager(ctx);
         f.set(mgr.validateName(spec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
