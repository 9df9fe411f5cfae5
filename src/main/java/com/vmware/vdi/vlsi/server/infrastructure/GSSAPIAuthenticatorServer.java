/*
 * Exposes the GSSAPI authenticator operations as a managed object with future-based results. Each
 * method fetches the current ViewAPIContext, builds a fresh GSSAPIAuthenticatorManager, delegates
 * to it and completes the future with the result. Any Throwable, including faults raised by the
 * manager, is passed to FaultUtil.setExceptionInFuture, so callers receive failures through the
 * future rather than as thrown exceptions. Apart from what the base class holds, no state is kept
 * between calls.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.GSSAPIAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.GSSAPIAuthenticator;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class GSSAPIAuthenticatorServer extends ManagedObjectBase implements GSSAPIAuthenticator {

   public GSSAPIAuthenticatorServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void create(GSSAPIAuthenticatorSpec spec, Future<GSSAPIAuthenticatorId> f) {

      try {
         // The context is fetched per call rather than stored, so each request runs with the
         // privileges of its own caller.
         ViewAPIContext ctx = ViewAPIContext.get();
         GSSAPIAuthenticatorManager mgr = new GSSAPIAuthenticatorManager(ctx);
         f.set(mgr.create(spec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   @Override
   public void delete(GSSAPIAuthenticatorId id, Future<Void> f) {

      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GSSAPIAuthenticatorManager mgr = new GSSAPIAuthenticatorManager(ctx);
         mgr.delete(id);
         // The future is completed only after the manager call returns, so a delete that throws
         // never reports success.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   @Override
   public void get(GSSAPIAuthenticatorId id, Future<GSSAPIAuthenticatorInfo> f) {

      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GSSAPIAuthenticatorManager mgr = new GSSAPIAuthenticatorManager(ctx);
         f.set(mgr.get(id));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   @Override
   public void list(Future<GSSAPIAuthenticatorInfo[]> f) {

      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GSSAPIAuthenticatorManager mgr = new GSSAPIAuthenticatorManager(ctx);
         f.set(mgr.list());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   @Override
   public void update(GSSAPIAuthenticatorId id, MapEntry[] updates, Future<Void> f) {

      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GSSAPIAuthenticatorManager mgr = new GSSAPIAuthenticatorManager(ctx);
         mgr.update(id, updates);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
