/*
 * Acts as the root of the health tree. It receives thirteen health service objects once, at
 * construction, and keeps only their managed object references. It hands each reference back on
 * request so a client can reach the matching service. Nothing is computed here and the stored
 * references never change, so each getter completes its future at once and gives the same
 * reference on every call.
 */
package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.vlsi.binding.vdi.health.ADDomainHealth;
import com.solbevo.vdi.vlsi.binding.vdi.health.CertificateSSOConnectorHealth;
import com.solbevo.vdi.vlsi.binding.vdi.health.ConnectionServerHealth;
import com.solbevo.vdi.vlsi.binding.vdi.health.DesktopHealth;
import com.solbevo.vdi.vlsi.binding.vdi.health.EventDatabaseHealth;
import com.solbevo.vdi.vlsi.binding.vdi.health.FarmHealth;
import com.solbevo.vdi.vlsi.binding.vdi.health.GatewayHealth;
import com.solbevo.vdi.vlsi.binding.vdi.health.Health;
import com.solbevo.vdi.vlsi.binding.vdi.health.Monitoring;
import com.solbevo.vdi.vlsi.binding.vdi.health.PodHealth;
import com.solbevo.vdi.vlsi.binding.vdi.health.SAMLAuthenticatorHealth;
import com.solbevo.vdi.vlsi.binding.vdi.health.SecurityServerHealth;
import com.solbevo.vdi.vlsi.binding.vdi.health.ViewComposerHealth;
import com.solbevo.vdi.vlsi.binding.vdi.health.VirtualCenterHealth;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * POJO for health root.
 */
public class HealthImpl extends ManagedObjectBase implements Health {
   /**
    * References, not the objects themselves, are held because every getter delivers a
    * ManagedObjectReference; all of these fields are final and set only in the constructor.
    */
   private final ManagedObjectReference farmHealth;
   private final ManagedObjectReference podHealth;
   private final ManagedObjectReference adDomainHealth;
   private final ManagedObjectReference connectionServerHealth;
   private final ManagedObjectReference eventDatabaseHealth;
   private final ManagedObjectReference securityServerHealth;
   private final ManagedObjectReference viewComposerHealth;
   private final ManagedObjectReference virtualCenterHealth;
   private final ManagedObjectReference samlAuthenticatorHealth;
   private final ManagedObjectReference certificateSSOConnectorHealth;
   private final ManagedObjectReference gatewayHealth;
   private final ManagedObjectReference monitoring;
   private final ManagedObjectReference desktopHealth;

   /**
    * Every service argument must be non-null: each one is dereferenced through _getRef() below, so
    * a null argument throws NullPointerException and no HealthImpl is built.
    */
   public HealthImpl(String moId,
         AdapterServer server, 
         FarmHealth farmHealth,
         PodHealth podHealth,
         ADDomainHealth adDomainHealth,
         ConnectionServerHealth connectionServerHealth,
         EventDatabaseHealth eventDatabaseHealth,
         SecurityServerHealth securityServerHealth,
         ViewComposerHealth viewComposerHealth,
         VirtualCenterHealth virtualCenterHealth,
         SAMLAuthenticatorHealth samlAuthenticatorHealth,
         CertificateSSOConnectorHealth certificateSSOConnectorHealth,
         GatewayHealth gatewayHealth,
         Monitoring monitoring,
         DesktopHealth desktopHealth) {
      super(moId, server);
      // The reference is taken once, here, so later getter calls return the value captured at
      // construction rather than a fresh _getRef() result.
      this.farmHealth = farmHealth._getRef();
      this.podHealth  = podHealth._getRef();
      this.adDomainHealth = adDomainHealth._getRef();
      this.connectionServerHealth = connectionServerHealth._getRef();
      this.eventDatabaseHealth = eventDatabaseHealth._getRef();
      this.securityServerHealth = securityServerHealth._getRef();
      this.viewComposerHealth = viewComposerHealth._getRef();
      this.virtualCenterHealth = virtualCenterHealth._getRef();
      this.samlAuthenticatorHealth = samlAuthenticatorHealth._getRef();
      this.certificateSSOConnectorHealth = certificateSSOConnectorHealth._getRef();
      this.gatewayHealth = gatewayHealth._getRef();
      this.monitoring = monitoring._getRef();
      this.desktopHealth = desktopHealth._getRef();
   }

   @Override
   public void getFarmHealth(Future<ManagedObjectReference> f) {
      // Completes the future synchronously with the stored reference; there is no failure path,
      // unlike GatewayHealthServer, which routes errors through FaultUtil.
      f.set(farmHealth);
   }

   @Override
   public void getPodHealth(final Future<ManagedObjectReference> f) {
      f.set(podHealth);
   }

   @Override
   public void getAdDomainHealth(Future<ManagedObjectReference> f) {
      f.set(adDomainHealth);
   }

   @Override
   public void getConnectionServerHealth(Future<ManagedObjectReference> f) {
      f.set(connectionServerHealth);
   }

   @Override
   public void getEventDatabaseHealth(Future<ManagedObjectReference> f) {
      f.set(eventDatabaseHealth);
   }

   @Override
   public void getSecurityServerHealth(Future<ManagedObjectReference> f) {
      f.set(securityServerHealth);
   }

   @Override
   public void getViewComposerHealth(Future<ManagedObjectReference> f) {
      f.set(viewComposerHealth);
   }

   @Override
   public void getVirtualCenterHealth(Future<ManagedObjectReference> f) {
      f.set(virtualCenterHealth);
   }

   @Override
   public void getSamlAuthenticatorHealth(Future<ManagedObjectReference> f) {
      f.set(samlAuthenticatorHealth);
   }

   @Override
   public void getCertificateSSOConnectorHealth(Future<ManagedObjectReference> f) {
      f.set(certificateSSOConnectorHealth);
   }

   @Override
   public void getGatewayHealth(Future<ManagedObjectReference> f) {
      // Returns the reference of the object passed in as gatewayHealth, for example a
      // GatewayHealthServer, which answers the gateway get and list requests.
      f.set(gatewayHealth);
   }

   @Override
   public void getMonitoring(Future<ManagedObjectReference> f) {
      // Hands out the Monitoring object's reference only; this class reads no health counters
      // itself.
      f.set(monitoring);
   }

   @Override
   public void getDesktopHealth(Future<ManagedObjectReference> f) {
      // Last of the getters. Adding a service needs a field, a constructor parameter, an
      // assignment and a getter like this one, all four kept in step.
      f.set(desktopHealth);
   }
}
