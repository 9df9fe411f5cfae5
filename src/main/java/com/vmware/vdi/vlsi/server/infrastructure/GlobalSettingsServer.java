/*
 * Exposes global settings operations by delegating to GlobalSettingsManager: reading and updating
 * settings, reading feature and environment settings, and adding, deleting and listing gateway
 * certificates. Each method builds a manager for that call and reports either its result or any
 * Throwable through the Future. All of them except getPreLogonSettings build the manager from the
 * caller's ViewAPIContext; getPreLogonSettings opens the default VDIContext instead.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.GlobalSettings;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class GlobalSettingsServer extends ManagedObjectBase implements GlobalSettings {
   /**
    * The managed-object id and adapter server are passed unchanged to the base class.
    */
   public GlobalSettingsServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void get(Future<GlobalSettingsInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GlobalSettingsManager manager = new GlobalSettingsManager(ctx);
         f.set(manager.get());
      } catch (Throwable t) {
         // Every Throwable, not only faults, is delivered through the Future.
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * Updates global settings with the new values
    */
   @Override

   public void update(MapEntry[] changes, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GlobalSettingsManager manager = new GlobalSettingsManager(ctx);
         // The Future is completed with no value only after update returns; if update throws, the
         // Future carries the fault instead.
         manager.update(changes);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * Gets the pre logon settings
    */
   @Override
   public void getPreLogonSettings(Future<PreLogonSettings> f) {
      // Unlike the other methods, this one does not use the caller's ViewAPIContext; it opens the
      // default directory context, and try-with-resources closes it even when the read throws.
      try (VDIContext vdiContext = VDIContext.getDefaultContext()) {
         GlobalSettingsManager manager = new GlobalSettingsManager(vdiContext);
         f.set(manager.getPreLogonSettings());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getFeatureSettings(Future<FeatureSettings> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GlobalSettingsManager manager = new GlobalSettingsManager(ctx);
         f.set(manager.getFeatureSettings());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getEnvironmentSettings(Future<EnvironmentSettings> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GlobalSettingsManager manager = new GlobalSettingsManager(ctx);
         f.set(manager.getEnvironmentSettings());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * Adds the gateway server certificate.
    */
   @Override
   public void addGatewayCertificate(GatewayCertificateSpec spec, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GlobalSettingsManager manager = new GlobalSettingsManager(ctx);
         // The spec is passed through unchanged, and the Future completes empty once the add
         // returns.
         manager.addGatewayCertificate(spec);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * Deletes the gateway server certificate with the given name.
    */
   @Override
   public void deleteGatewayCertificate(String certificateName, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GlobalSettingsManager manager = new GlobalSettingsManager(ctx);
         // The certificate name is passed through as given.
         manager.deleteGatewayCertificate(certificateName);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * Lists the gateway server certificates.
    */
   @Override
   public void listGatewayCertificates(Future<GatewayCertificateInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GlobalSettingsManager manager = new GlobalSettingsManager(ctx);
         // The manager's listGatewayCertificate result fills the array Future directly.
         f.set(manager.listGatewayCertificate());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
