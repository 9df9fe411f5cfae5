/*
 * Serves health queries for certificate SSO connectors by taking the current ViewAPIContext,
 * handing it to a new CertificateSSOConnectorHealthManager, and completing the supplied Future
 * with one health record, all records, or the fault built from any thrown error.
 */
package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.vlsi.binding.vdi.entity.CertificateSSOConnectorId;
import com.solbevo.vdi.vlsi.binding.vdi.health.CertificateSSOConnectorHealth;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class CertificateSSOConnectorHealthServer extends ManagedObjectBase implements CertificateSSOConnectorHealth  {

	public CertificateSSOConnectorHealthServer(String moId, AdapterServer adapterServer) {
		super(moId, adapterServer);
	}

	@Override
	public void get(CertificateSSOConnectorId connectorId,
			Future<CertificateSSOConnectorHealthInfo> result) {
		try {
	    	ViewAPIContext ctx = ViewAPIContext.get();
	    	// The manager is built per call from the current context, so this object keeps no
	    	// state between requests.
	    	CertificateSSOConnectorHealthManager connectorManager = new CertificateSSOConnectorHealthManager(ctx);
	    	CertificateSSOConnectorHealthInfo connectorHealth = connectorManager.get(connectorId);
	    	result.set(connectorHealth);
	    } catch (Throwable t) {
	      // Catching Throwable means even runtime errors complete the future as a fault instead of
	      // propagating from this method.
	      FaultUtil.setExceptionInFuture(result, t);
	    }
	}

	@Override
	public void list(Future<CertificateSSOConnectorHealth.CertificateSSOConnectorHealthInfo[]> result) {
	    try {
	    	ViewAPIContext ctx = ViewAPIContext.get();
	    	CertificateSSOConnectorHealthManager connectorManager = new CertificateSSOConnectorHealthManager(ctx);
	    	CertificateSSOConnectorHealth.CertificateSSOConnectorHealthInfo[] ret = connectorManager.list();
	        result.set(ret);
	      } catch (Throwable t) {
	        // As in get, failures go into the future rather than being thrown to the caller.
	        FaultUtil.setExceptionInFuture(result, t);
	      }
	
	}
}
