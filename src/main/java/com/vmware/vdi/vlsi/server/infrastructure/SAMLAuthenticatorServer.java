/*
 * Exposes create, delete, get, list and update of SAML authenticators as asynchronous
 * managed-object calls, each of which completes the supplied Future instead of returning a value.
 * Every method fetches the ViewAPIContext current at call time, builds a fresh
 * SAMLAuthenticatorManager on it and passes its arguments straight through, so no state is kept
 * between calls and no call order is required. Any Throwable, including one thrown while getting
 * the context or building the manager, goes to FaultUtil.setExceptionInFuture, so callers see
 * failures only through the Future.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.SAMLAuthenticator;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Server side implementation for SAMLAuthenticator
 */
public class SAMLAuthenticatorServer extends ManagedObjectBase
   implements SAMLAuthenticator {

   /**
    * Registers this object under moId with the adapter server through the base class; the class
    * holds no fields of its own.
    */
   public SAMLAuthenticatorServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void create(SAMLAuthenticatorSpec samlAuthenticatorSpec,
         Future<SAMLAuthenticatorId> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SAMLAuthenticatorManager samlMgr = new SAMLAuthenticatorManager(ctx);
         future.set(samlMgr.create(samlAuthenticatorSpec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void delete(SAMLAuthenticatorId samlAuthenId,
         Future<Void> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SAMLAuthenticatorManager samlMgr = new SAMLAuthenticatorManager(ctx);
         samlMgr.delete(samlAuthenId);
         // The Void future is set only after delete returns, so a failed delete completes the
         // future with the fault instead.
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void get(SAMLAuthenticatorId samlAuthenId,
         Future<SAMLAuthenticatorInfo> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SAMLAuthenticatorManager samlMgr = new SAMLAuthenticatorManager(ctx);
         future.set(samlMgr.get(samlAuthenId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void list(Future<SAMLAuthenticatorInfo[]> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SAMLAuthenticatorManager samlMgr = new SAMLAuthenticatorManager(ctx);
         future.set(samlMgr.list());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void update(SAMLAuthenticatorId authId, MapEntry[] updateMap,
         Future<Void> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SAMLAuthenticatorManager samlMgr = new SAMLAuthenticatorManager(ctx);
         samlMgr.update(authId, updateMap);
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }
}
