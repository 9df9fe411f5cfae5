/*
 * Exposes JWT generation and public-key listing as a managed object. Each call builds a new
 * JwtTokenManager from the current ViewAPIContext, delegates the work to it, and reports the
 * result or any failure through the Future.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.JwtToken;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class JwtTokenServer extends ManagedObjectBase implements JwtToken {

	/**
	 * The class holds no state beyond its base object, so one instance can serve every call.
	 */
	public JwtTokenServer(String moId, AdapterServer server) {
		super(moId, server);
	}

	@Override
	public void generate(
			com.vmware.vdi.vlsi.binding.vdi.infrastructure.JwtToken.JwtTokenGenerationSpec generationSpec,
			Future<com.vmware.vdi.vlsi.binding.vdi.infrastructure.JwtToken.JwtTokenInfo> f) {

		// Catching Throwable sends every failure into the future as a fault, including one from
		// getting the context. Without it, the failure would escape to the server.
		try {
			ViewAPIContext ctx = ViewAPIContext.get();
			JwtTokenManager jwtTokenManager = new JwtTokenManager(ctx);
			f.set(jwtTokenManager.generate(generationSpec));
		} catch (Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}
	
	}

	@Override
	public void getPublicKeys(
			Future<com.vmware.vdi.vlsi.binding.vdi.infrastructure.JwtToken.JwtPublicKeyInfo[]> f) {
		// This follows the same pattern as generate: a new manager per call, so calls share
		// nothing.
		try {
			ViewAPIContext ctx = ViewAPIContext.get();
			JwtTokenManager jwtTokenManager = new JwtTokenManager(ctx);
			f.set(jwtTokenManager.getPublicKeys());
		} catch (Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}
	
		
	}
	
	
}
