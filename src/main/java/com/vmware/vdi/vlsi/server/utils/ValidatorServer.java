/*
 * Serves name-validation requests by building a ValidatorManager from ViewAPIContext.get() and
 * completing the given Future with its ValidationResponse, or with whatever was thrown.
 */
package com.vmware.vdi.vlsi.server.utils;

import com.vmware.vdi.vlsi.binding.vdi.utils.Validator;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ValidatorServer extends ManagedObjectBase implements Validator
{

   public ValidatorServer(final String moId, final AdapterServer adapter)
   {
      super(moId, adapter);
   }

   @Override
   public void validateName(final ValidationSpec spec, final Future<ValidationResponse> f)
   {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         // A fresh manager per call ties it to the context read at call time.
         final ValidatorManager mgr = new ValidatorManager(ctx);
         f.set(mgr.validateName(spec));
      } catch (final Throwable t) {
         // Catching Throwable sends every failure through the future.
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
