/*
 * Exposes the connector operations as a managed object that completes a Future instead of
 * returning values. Each method gets the current ViewAPIContext and builds a fresh
 * CertificateSSOConnectorManager for that call. It delegates the work to the manager and sets the
 * result on the Future. Any Throwable is handed to FaultUtil to be set on the Future instead of
 * being thrown to the caller.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOConnectorId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOConnector;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class CertificateSSOConnectorServer extends ManagedObjectBase implements CertificateSSOConnector {
   public CertificateSSOConnectorServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void create(CertificateSSOConnectorSpec connectorSpec, Future<CertificateSSOConnectorId> f) {
      try {
         // The context is fetched per call instead of being kept in the object, so no request
         // state is held between calls.
         ViewAPIContext ctx = ViewAPIContext.get();
         CertificateSSOConnectorManager mgr = new CertificateSSOConnectorManager(ctx);

         f.set(mgr.create(connectorSpec));
      }
      catch (Throwable t) {
         // Catching Throwable means faults from the manager, such as privilege, invalid-argument
         // or entity-not-found faults, reach the caller through the Future.
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void delete(CertificateSSOConnectorId connectorId, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         CertificateSSOConnectorManager mgr = new CertificateSSOConnectorManager(ctx);

         mgr.delete(connectorId);
         // For Void results, the Future is completed with no value, and only after the manager
         // call returns without throwing.
         f.set();
      }
      catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void get(CertificateSSOConnectorId connectorId, Future<CertificateSSOConnectorInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         CertificateSSOConnectorManager mgr = new CertificateSSOConnectorManager(ctx);

         f.set(mgr.get(connectorId));
      }
      catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void update(CertificateSSOConnectorId connectorId, MapEntry[] updateMap, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         CertificateSSOConnectorManager mgr = new CertificateSSOConnectorManager(ctx);

         mgr.update(connectorId, updateMap);
         f.set();
      }
      catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void list(Future<CertificateSSOConnectorInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         CertificateSSOConnectorManager mgr = new CertificateSSOConnectorManager(ctx);

         f.set(mgr.list());
      }
      catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
