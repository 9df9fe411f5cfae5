/*
 * Exposes the Site managed object on the vmomi adapter server and forwards each call to a new
 * SiteManager built from the context that ViewAPIContext.get() returns at call time. Results are
 * delivered through the Future argument, and any Throwable, including permission and validation
 * faults from SiteManager, is placed in the future by FaultUtil instead of propagating to the
 * adapter.
 */
package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.SiteId;
import com.vmware.vdi.vlsi.binding.vdi.federation.Site;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class SiteServer extends ManagedObjectBase implements Site {

   public SiteServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   /**
    * @param base - baseData
    * @param f - Future<SiteId> receiving the new SiteId
    */
   @Override
   public void create(SiteBase base, Future<SiteId> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         // A manager is created per call so that its stores and permission checks use this
         // request's context.
         SiteManager manager = new SiteManager(ctx);
         f.set((SiteId) manager.create(base));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void delete(SiteId siteId, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SiteManager manager = new SiteManager(ctx);
         manager.delete(siteId);
         // Setting the Void future with no value signals completion once the deletion has returned
         // without a fault.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void get(SiteId siteId, Future<SiteInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SiteManager manager = new SiteManager(ctx);
         f.set(manager.get(siteId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void list(Future<SiteInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SiteManager manager = new SiteManager(ctx);
         f.set(manager.list());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void update(SiteId siteId, MapEntry[] map, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SiteManager manager = new SiteManager(ctx);
         manager.update(siteId, map);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
