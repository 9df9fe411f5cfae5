/*
 * Exposes the RADIUS authenticator operations as a VMOMI managed object. Each method takes the
 * ViewAPIContext from ViewAPIContext.get(), builds a new RADIUSAuthenticatorManager with it, runs
 * the matching manager method and completes the supplied Future with the result. Any Throwable,
 * including privilege, validation and not-found faults, is passed to
 * FaultUtil.setExceptionInFuture instead of being thrown to the caller.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.RADIUSAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.RADIUSAuthenticator;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class RADIUSAuthenticatorServer extends ManagedObjectBase implements RADIUSAuthenticator {
   public RADIUSAuthenticatorServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   public void create(RADIUSAuthenticatorSpec spec, Future<RADIUSAuthenticatorId> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         // A manager is created for each call, so no manager state is shared between requests
         // through this object.
         RADIUSAuthenticatorManager mgr=new RADIUSAuthenticatorManager(ctx);
         f.set(mgr.create(spec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   public void delete(RADIUSAuthenticatorId id, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         RADIUSAuthenticatorManager mgr=new RADIUSAuthenticatorManager(ctx);
         mgr.delete(id);
         // Operations returning nothing complete the future with no value, and only after the
         // manager returns without throwing.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   public void get(RADIUSAuthenticatorId id, Future<RADIUSAuthenticatorInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         RADIUSAuthenticatorManager mgr=new RADIUSAuthenticatorManager(ctx);
         f.set(mgr.get(id));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   public void list(Future<RADIUSAuthenticatorInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         RADIUSAuthenticatorManager mgr=new RADIUSAuthenticatorManager(ctx);
         f.set(mgr.list());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   public void update(RADIUSAuthenticatorId id, MapEntry[] updates, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         RADIUSAuthenticatorManager mgr=new RADIUSAuthenticatorManager(ctx);
         mgr.update(id, updates);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }
}
