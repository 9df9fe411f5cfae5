/*
 * Exposes JWT token generation and public key retrieval as a managed object. Each call builds a
 * JwtTokenManager from the ViewAPIContext returned by ViewAPIContext.get() and completes the
 * Future with the manager's result.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.JwtToken;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class JwtTokenServer extends ManagedObjectBase implements JwtToken {

   public JwtTokenServer(final String moId, final AdapterServer server) {
	   super(moId, server);
   }


   @Override
   public void generate(final JwtTokenGenerationSpec spec, final Future<JwtTokenInfo> future) {
      // Any Throwable, including one from reading the context, is passed to FaultUtil with the
      // future, so the failure goes back through the future and is not thrown from this method.
      try {

         final ViewAPIContext ctx = ViewAPIContext.get();

         final JwtTokenManager jwtTokenManager = new JwtTokenManager(ctx);
         future.set(jwtTokenManager.generate(spec));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void getPublicKeys(final Future<JwtPublicKeyInfo[]> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         // A new manager is made on each call, so token and key requests share no manager state.
         final JwtTokenManager jwtTokenManager = new JwtTokenManager(ctx);
         future.set(jwtTokenManager.getPublicKeys());
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }

   }

}
