package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.vlsi.binding.vdi.health.ADDomainHealth;
import com.vmware.vdi.vlsi.binding.vdi.health.CertificateSSOConnectorHealth;
import com.vmware.vdi.vlsi.binding.vdi.health.ConnectionServerHealth;
import com.vmware.vdi.vlsi.binding.vdi.health.DesktopHealth;
import com.vmware.vdi.vlsi.binding.vdi.health.EventDatabaseHealth;
import com.vmware.vdi.vlsi.binding.vdi.health.FarmHealth;
import com.vmware.vdi.vlsi.binding.vdi.health.GatewayHealth;
import com.vmware.vdi.vlsi.binding.vdi.health.Health;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring;
import com.vmware.vdi.vlsi.binding.vdi.health.PodHealth;
import com.vmware.vdi.vlsi.binding.vdi.health.SAMLAuthenticatorHealth;
import com.vmware.vdi.vlsi.binding.vdi.health.SecurityServerHealth;
import com.vmware.vdi.vlsi.binding.vdi.health.ViewComposerHealth;
import com.vmware.vdi.vlsi.binding.vdi.health.VirtualCenterHealth;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * The Health value of View Health API
 */
public class HealthImpl extends ManagedObjectBase
   implements Health {
   /**
    * MObject reference to FarmHealth MO
    */
   private final ManagedObjectReference farmHealth;

   /**
    * MObject reference to PodHealth MO
    */
   private final ManagedObjectReference podHealth;

   /**
    * MObject reference to ADDomainHealth MO
    */
   private final ManagedObjectReference adDomainHealth;

   /**
    * MObject reference to ConnectionServerHealth MO
    */
   private final ManagedObjectReference connectionServerHealth;

   /**
    * MObject reference to EventDatabaseHealth MO
    */
   private final ManagedObjectReference eventDatabaseHealth;

   /**
    * MObject reference to SecurityServerHealth MO
    */
   private final ManagedObjectReference securityServerHealth;

   /**
    * MObject reference to ViewComposerHealth MO
    */
   private final ManagedObjectReference viewComposerHealth;

   /**
    * MObject reference to VirtualCenterHealth MO
    */
   private final ManagedObjectReference virtualCenterHealth;

   /**
    * MObject reference to SamlAuthenticatorHealth MO
    */
   private final ManagedObjectReference samlAuthenticatorHealth;

   /**
    * MObject reference to CertificateSSOConnectorHealth MO
    */
   private final ManagedObjectReference certificateSSOConnectorHealth;

   /**
    * MObject reference to GatewayHealth MO
    */
   private final ManagedObjectReference gatewayHealth;

   /**
    * MObject reference to Monitoring MO
    */
   private final ManagedObjectReference monitoring;

   /**
    * MObject reference to DesktopHealth MO
    */
   private final ManagedObjectReference desktopHealth;

   /**
    * Constructor.
    * 
    * @param moId
    *           the managed object id
    * @param server
    *           the AdapterServer
    * @param farmHealth
    *           the FarmHealth
    * @param podHealth
    *           the PodHealth
    * @param adDomainHealth
    *           the ADDomainHealth
    * @param connectionServerHealth
    *           the ConnectionServerHealth
    * @param eventDatabaseHealth
    *           the EventDatabaseHealth
    * @param securityServerHealth
    *           the SecurityServerHealth
    * @param viewComposerHealth
    *           the ViewComposerHealth
    * @param virtualCenterHealth
    *           the VirtualCenterHealth
    * @param samlAuthenticatorHealth
    *           the SamlAuthenticatorHealth
    * @param certificateSSOConnectorHealth
    *           the CertificateSSOConnectorHealth
    * @param gatewayHealth
    *           the GatewayHealth
    * @param monitoring
    *           the Monitoring
    * @param desktopHealth
    *           the DesktopHealth
    */
   public HealthImpl(String moId, AdapterServer server, FarmHealth farmHealth,
      PodHealth podHealth, ADDomainHealth adDomainHealth,
      ConnectionServerHealth connectionServerHealth,
      EventDatabaseHealth eventDatabaseHealth,
      SecurityServerHealth securityServerHealth,
      ViewComposerHealth viewComposerHealth,
      VirtualCenterHealth virtualCenterHealth,
      SAMLAuthenticatorHealth samlAuthenticatorHealth,
      CertificateSSOConnectorHealth certificateSSOConnectorHealth,
      GatewayHealth gatewayHealth, Monitoring monitoring,
      DesktopHealth desktopHealth) {
      // This object only hands out references to the child health objects. It computes no health
      // itself; the status is read through the child the caller picks.
      super(moId, server);
      // The references are taken once here and kept in final fields, so each getter returns the
      // same reference for this object's whole life. Every argument must be non-null: a null one
      // makes its _getRef() call throw NullPointerException, and the object is never built.
      this.farmHealth = farmHealth._getRef();
      this.podHealth = podHealth._getRef();
      this.adDomainHealth = adDomainHealth._getRef();
      this.connectionServerHealth = connectionServerHealth._getRef();
      this.eventDatabaseHealth = eventDatabaseHealth._getRef();
      this.securityServerHealth = securityServerHealth._getRef();
      this.viewComposerHealth = viewComposerHealth._getRef();
      this.virtualCenterHealth = virtualCenterHealth._getRef();
      this.samlAuthenticatorHealth = samlAuthenticatorHealth._getRef();
      this.certificateSSOConnectorHealth = certificateSSOConnectorHealth
         ._getRef();
      this.gatewayHealth = gatewayHealth._getRef();
      this.monitoring = monitoring._getRef();
      // Adding a child to the hierarchy needs a constructor parameter, an assignment here and a
      // getter. A final field left unassigned here will not compile.
      this.desktopHealth = desktopHealth._getRef();
   }

   /**
    * Each getter completes its future at once with the stored reference. Nothing is looked up or
    * computed per call, and no getter reports a failure through its future.
    */
   public void getFarmHealth(Future<ManagedObjectReference> f) {
      f.set(farmHealth);
   }

   public void getPodHealth(Future<ManagedObjectReference> f) {
      f.set(podHealth);
   }

   public void getAdDomainHealth(Future<ManagedObjectReference> f) {
      f.set(adDomainHealth);
   }

   public void getConnectionServerHealth(Future<ManagedObjectReference> f) {
      f.set(connectionServerHealth);
   }

   public void getEventDatabaseHealth(Future<ManagedObjectReference> f) {
      f.set(eventDatabaseHealth);
   }

   public void getSecurityServerHealth(Future<ManagedObjectReference> f) {
      f.set(securityServerHealth);
   }

   public void getViewComposerHealth(Future<ManagedObjectReference> f) {
      f.set(viewComposerHealth);
   }

   public void getVirtualCenterHealth(Future<ManagedObjectReference> f) {
      f.set(virtualCenterHealth);
   }

   public void getSamlAuthenticatorHealth(Future<ManagedObjectReference> f) {
      f.set(samlAuthenticatorHealth);
   }

   public void getCertificateSSOConnectorHealth(
      Future<ManagedObjectReference> f) {
      f.set(certificateSSOConnectorHealth);
   }

   public void getGatewayHealth(Future<ManagedObjectReference> f) {
      f.set(gatewayHealth);
   }

   public void getMonitoring(Future<ManagedObjectReference> f) {
      f.set(monitoring);
   }

   public void getDesktopHealth(Future<ManagedObjectReference> f) {
      f.set(desktopHealth);
   }

}
