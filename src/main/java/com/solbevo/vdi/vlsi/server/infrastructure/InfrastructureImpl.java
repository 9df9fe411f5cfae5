/*
 * Acts as the root infrastructure managed object. The constructor takes the service objects, keeps
 * only their managed object references, and each getter hands one stored reference back through
 * the Future it is given. The fields are final and set once, so no getter does a lookup or has an
 * error path, and repeated calls return the same reference. Callers use these references to reach
 * each infrastructure object, such as license, syslog, the event database or the authenticators,
 * from this one entry point.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.CEIP;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOConnector;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOEnrollmentServer;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.ConnectionServer;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.DiagOperation;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.EventDatabase;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.GSSAPIAuthenticator;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.GlobalSettings;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.Infrastructure;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.License;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.NetworkProxyConfiguration;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.RADIUSAuthenticator;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.RCX;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.SAMLAuthenticator;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.SecurityServer;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.Syslog;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.URLRedirection;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class InfrastructureImpl extends ManagedObjectBase implements Infrastructure {

   /**
    * Each field holds only the reference returned by _getRef on the matching constructor argument,
    * not the object itself, so after construction this class never calls into those objects.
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
   /**
    * Filled from a JwtTokenServer instance and returned by getJwtToken, whose name differs from
    * the field's.
    */
   private final ManagedObjectReference jwtTokenServer;
   private final ManagedObjectReference gatewayServer;
   private final ManagedObjectReference rcx;
   private final ManagedObjectReference auditEvent;

   /**
    * Every argument is dereferenced for _getRef, so a null argument ends construction with a
    * NullPointerException and no partial object is left behind. Each parameter has its own type,
    * so two arguments cannot be swapped without a compile error.
    */
   public InfrastructureImpl(final String moId, final AdapterServer server, final License license,
            final Syslog syslog, final VirtualCenter virtualCenter, final ConnectionServer connectionServer,
            final SecurityServer securityServer, final CEIP ceip,
            final NetworkProxyConfiguration networkProxyConfiguration, final GlobalSettings globalSettings,
            final EventDatabase eventDatabase, final GSSAPIAuthenticator gssAPIAuthenticator,
            final RADIUSAuthenticator radiusAuthenticator, final SAMLAuthenticator samlAuthenticator,
            final URLRedirection urlRedirection, final CertificateSSOConnector certificateSSOConnector,
            final CertificateSSOEnrollmentServer certificateSSOEnrollmentServer, final DiagOperation diagOperation,
            final JwtTokenServer jwtTokenServer, final GatewayServer gatewayServer, final RCX rcx, final AuditEvent auditEvent) {

      super(moId, server);
      // References are captured once here; this object keeps handing out these same references for
      // its whole lifetime.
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

   @Override
   public void getLicense(final Future<ManagedObjectReference> future) {
      // The future is completed at once with the stored reference and is never completed with an
      // error; every getter below follows this same pattern.
      future.set(this.license);
   }

   @Override
   public void getSyslog(final Future<ManagedObjectReference> future) {
      future.set(this.syslog);
   }

   @Override
   public void getVirtualCenter(final Future<ManagedObjectReference> future) {
      future.set(this.virtualCenter);
   }

   @Override
   public void getConnectionServer(final Future<ManagedObjectReference> future) {
      future.set(this.connectionServer);
   }

   @Override
   public void getSecurityServer(final Future<ManagedObjectReference> future) {
      future.set(this.securityServer);
   }

   @Override
   public void getCeip(final Future<ManagedObjectReference> future) {
      future.set(this.ceip);
   }

   @Override
   public void getNetworkProxyConfiguration(final Future<ManagedObjectReference> future) {
      future.set(this.networkProxyConfiguration);
   }

   @Override
   public void getGlobalSettings(final Future<ManagedObjectReference> future) {
      future.set(this.globalSettings);
   }

   @Override
   public void getEventDatabase(final Future<ManagedObjectReference> future) {
      future.set(this.eventDatabase);
   }

   /**
    * The getters come in a different order from the fields; each one still reads only its own
    * field, so their order has no effect.
    */
   @Override
   public void getRadiusAuthenticator(final Future<ManagedObjectReference> future) {
      future.set(this.radiusAuthenticator);
   }

   @Override
   public void getSamlAuthenticator(final Future<ManagedObjectReference> future) {
      future.set(this.samlAuthenticator);
   }

   @Override
   public void getUrlRedirection(final Future<ManagedObjectReference> future) {
      future.set(this.urlRedirection);
   }

   @Override
   public void getCertificateSSOConnector(final Future<ManagedObjectReference> future) {
      future.set(this.certificateSSOConnector);
   }

   @Override
   public void getCertificateSSOEnrollmentServer(final Future<ManagedObjectReference> future) {
      future.set(this.certificateSSOEnrollmentServer);
   }

   @Override
   public void getDiagOperation(final Future<ManagedObjectReference> future) {
      future.set(this.diagOperation);

   }

   /**
    * The method is named for the JwtToken interface that JwtTokenServer implements, while the
    * field is named for the class.
    */
   @Override
   public void getJwtToken(final Future<ManagedObjectReference> future) {
      future.set(this.jwtTokenServer);
   }

   @Override
   public void getGatewayServer(final Future<ManagedObjectReference> future) {
      future.set(this.gatewayServer);
   }

   @Override
   public void getRcx(final Future<ManagedObjectReference> future) {
      future.set(this.rcx);

   }

   /**
    * Returns the gssAPIAuthenticator reference set in the constructor together with the RADIUS and
    * SAML authenticator references.
    */
   @Override
   public void getGssAPIAuthenticator(final Future<ManagedObjectReference> future) {
      future.set(this.gssAPIAuthenticator);
   }
   
   @Override
   public void getAuditEvent(final Future<ManagedObjectReference> future) {
	   // Like every getter here, this returns the one reference stored at construction, taken from
	   // the AuditEvent argument.
	   future.set(this.auditEvent);
   }
}
