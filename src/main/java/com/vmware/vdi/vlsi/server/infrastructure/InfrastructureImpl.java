/*
 * Serves a fixed set of references to infrastructure sub-objects to remote callers. The
 * constructor receives each sub-object after it has been built, reads its reference once through
 * _getRef, and keeps only that reference in a final field. Each getter then completes the caller's
 * Future with the matching stored reference. Nothing changes after construction, so every call
 * returns the same value and no locking is needed. All sub-objects must exist before this object
 * is created.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CEIP;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOConnector;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOEnrollmentServer;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.ConnectionServer;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.DiagOperation;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.EventDatabase;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.GSSAPIAuthenticator;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.GlobalSettings;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.Infrastructure;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.License;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.NetworkProxyConfiguration;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.RADIUSAuthenticator;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.RCX;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.SAMLAuthenticator;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.SecurityServer;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.Syslog;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.URLRedirection;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class InfrastructureImpl extends ManagedObjectBase implements
		Infrastructure {

	/**
	 * Each of these twenty fields is assigned exactly once in the constructor and read only by its
	 * matching getter. Because only the reference is kept, a getter never calls back into the
	 * sub-object it points to.
	 */
	private final ManagedObjectReference license;
	private final ManagedObjectReference syslog;
	private final ManagedObjectReference virtualCenter;
	private final ManagedObjectReference connectionServer;
	private final ManagedObjectReference securityServer;
	private final ManagedObjectReference ceip;
	private final ManagedObjectReference networkProxyConfiguration;
	private final ManagedObjectReference globalSettings;
	private final ManagedObjectReference eventDatabase;
	private final ManagedObjectReference gssAPIAuthenticator;
	private final ManagedObjectReference radiusAuthenticator;
	private final ManagedObjectReference samlAuthenticator;
	private final ManagedObjectReference urlRedirection;
	private final ManagedObjectReference certificateSSOConnector;
	private final ManagedObjectReference certificateSSOEnrollmentServer;
	private final ManagedObjectReference diagOperation;
	private final ManagedObjectReference jwtTokenServer;
	private final ManagedObjectReference gatewayServer;
	private final ManagedObjectReference rcx;
	private final ManagedObjectReference auditEvent;

	/**
	 * Every argument is dereferenced to read its reference. A null for any sub-object therefore
	 * throws NullPointerException, and no object is built.
	 */
	public InfrastructureImpl(String moId, AdapterServer server,
			License license,
			Syslog syslog,
			VirtualCenter virtualCenter,
			ConnectionServer connectionServer,
			SecurityServer securityServer,
			CEIP ceip,
			NetworkProxyConfiguration networkProxyConfiguration,
			GlobalSettings globalSettings,
			EventDatabase eventDatabase,
			GSSAPIAuthenticator gssAPIAuthenticator,
			RADIUSAuthenticator radiusAuthenticator,
			SAMLAuthenticator samlAuthenticator,
			URLRedirection urlRedirection,
			CertificateSSOConnector certificateSSOConnector,
			CertificateSSOEnrollmentServer certificateSSOEnrollmentServer,
			DiagOperation diagOperation,
			JwtTokenServer jwtTokenServer,
			GatewayServer gatewayServer,
			RCX rcx,
			AuditEvent auditEvent) {
		// Java requires the base constructor to run before any field is assigned. This call
		// registers the id and server before the references are captured.
		super(moId, server);
		// The reference is captured at this point. If the object behind it changes later, this
		// getter still returns the reference taken here.
		this.license = license._getRef();
		this.syslog = syslog._getRef();
		this.virtualCenter = virtualCenter._getRef();
		this.connectionServer = connectionServer._getRef();
		this.securityServer = securityServer._getRef();
		this.ceip = ceip._getRef();
		this.networkProxyConfiguration = networkProxyConfiguration._getRef();
		this.globalSettings = globalSettings._getRef();
		this.eventDatabase = eventDatabase._getRef();
		this.gssAPIAuthenticator = gssAPIAuthenticator._getRef();
		this.radiusAuthenticator = radiusAuthenticator._getRef();
		this.samlAuthenticator = samlAuthenticator._getRef();
		this.urlRedirection = urlRedirection._getRef();
		this.certificateSSOConnector = certificateSSOConnector._getRef();
		this.certificateSSOEnrollmentServer = certificateSSOEnrollmentServer._getRef();
		this.diagOperation = diagOperation._getRef();
		this.jwtTokenServer = jwtTokenServer._getRef();
		this.gatewayServer = gatewayServer._getRef();
		this.rcx = rcx._getRef();
		this.auditEvent = auditEvent._getRef();
	}

	/**
	 * Each getter completes the future at once and has no failure path, because its value already
	 * exists from construction.
	 */
	@Override
	public void getLicense(Future<ManagedObjectReference> f) {
		f.set(license);
	}
	
	@Override
	public void getSyslog(Future<ManagedObjectReference> f) {
	    f.set(syslog);
	}
	
	@Override
	public void getVirtualCenter(Future<ManagedObjectReference> f) {
        // The indentation differs from the other getters, but the pattern is the same: return the
        // stored field unchanged.
        f.set(virtualCenter);
    }
	
	@Override
	public void getConnectionServer(Future<ManagedObjectReference> f) {
		f.set(connectionServer);
	}

	@Override
	public void getSecurityServer(Future<ManagedObjectReference> f) {
		f.set(securityServer);
	}
	
	@Override
	public void getCeip(Future<ManagedObjectReference> f) {
	    f.set(ceip);
	}
	
	/**
	 * The reference returned is the one taken from the NetworkProxyConfiguration argument. It is
	 * not looked up per call.
	 */
	@Override
    public void getNetworkProxyConfiguration(Future<ManagedObjectReference> f) {
        f.set(networkProxyConfiguration);
    }
	
    @Override
    public void getGlobalSettings(Future<ManagedObjectReference> f) {
        f.set(globalSettings);
    }
    
    @Override
    public void getEventDatabase(Future<ManagedObjectReference> f) {
        f.set(eventDatabase);
    }

	/**
	 * This getter and getSamlAuthenticator each read only their own field. Their order in the
	 * class has no effect on the result.
	 */
	@Override
	public void getRadiusAuthenticator(Future<ManagedObjectReference> f) {
		f.set(radiusAuthenticator);
	}

	@Override
	public void getSamlAuthenticator(Future<ManagedObjectReference> f) {
		f.set(samlAuthenticator);
	}

   @Override
	public void getUrlRedirection(Future<ManagedObjectReference> f){
	   f.set(urlRedirection);
   }	

	@Override
	public void getCertificateSSOConnector(Future<ManagedObjectReference> f) {
		f.set(certificateSSOConnector);
	}

	@Override
	public void getCertificateSSOEnrollmentServer(Future<ManagedObjectReference> f) {
		f.set(certificateSSOEnrollmentServer);
	}

   @Override
   public void getDiagOperation(Future<ManagedObjectReference> f){
      f.set(diagOperation);
   }

  /**
   * The method name is getJwtToken, but it returns the reference captured from the jwtTokenServer
   * argument, which is the object implementing JwtToken.
   */
  @Override
  public void getJwtToken(Future<ManagedObjectReference> f){
      f.set(jwtTokenServer);
  }

	/**
	 * The gatewayServer reference is returned as captured, like all the others.
	 */
	@Override
	public void getGatewayServer(Future<ManagedObjectReference> f) {
		f.set(gatewayServer);
	}

	@Override
	public void getRcx(Future<ManagedObjectReference> f) {
		f.set(rcx);
	}

	@Override
	public void getGssAPIAuthenticator(Future<ManagedObjectReference> f) {
		f.set(gssAPIAuthenticator);
	}

	/**
	 * The last getter, reading the auditEvent field, follows the same one-field pattern.
	 */
	@Override
	public void getAuditEvent(Future<ManagedObjectReference> f) {
		f.set(auditEvent);
	}
}
