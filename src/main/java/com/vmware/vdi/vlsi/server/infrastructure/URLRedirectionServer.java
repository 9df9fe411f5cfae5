/*
 * Exposes create, delete, get, update and list of URL redirection settings as managed-object
 * calls. Each call builds a fresh URLRedirectionManager from the context returned by
 * ViewAPIContext.get(), delegates to it, and completes the Future with the result. Any Throwable
 * is handed to FaultUtil.setExceptionInFuture rather than thrown to the caller.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.URLRedirectionId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.URLRedirection;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class URLRedirectionServer extends ManagedObjectBase implements URLRedirection {

   /**
    * Holds no state of its own beyond what ManagedObjectBase keeps from moId and server.
    */
   public URLRedirectionServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void create(URLRedirectionSpec urlRedirectionSpec, Future<URLRedirectionId> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         // A new manager per call means no state is carried between requests.
         URLRedirectionManager mgr = new URLRedirectionManager(ctx);
         f.set(mgr.create(urlRedirectionSpec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void delete(URLRedirectionId urlRedirectionid, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         URLRedirectionManager mgr = new URLRedirectionManager(ctx);
         mgr.delete(urlRedirectionid);
         // Void operations call f.set() only after the manager returns, so completion signals that
         // the delete has finished.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   @Override
   public void get(URLRedirectionId urlRedirectionid, Future<URLRedirectionInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         URLRedirectionManager mgr = new URLRedirectionManager(ctx);
         f.set(mgr.get(urlRedirectionid));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   @Override
   public void update(URLRedirectionId urlRedirectionid, MapEntry[] updateMap, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         URLRedirectionManager mgr = new URLRedirectionManager(ctx);
         // updateMap is forwarded unchanged; interpreting its entries is left to the manager.
         mgr.update(urlRedirectionid, updateMap);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
   }
   }

   @Override
   public void list(Future<URLRedirectionInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         URLRedirectionManager mgr = new URLRedirectionManager(ctx);
         f.set(mgr.list());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
