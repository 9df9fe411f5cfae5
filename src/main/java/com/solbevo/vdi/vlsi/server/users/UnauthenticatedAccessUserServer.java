/*
 * Exposes the unauthenticated access user API as a managed object whose methods all follow the
 * same pattern: fetch the current ViewAPIContext, build a fresh UnauthenticatedAccessUserManager
 * with it, and hand the manager's result to the caller's Future. Results and failures travel only
 * through the Future; no method returns a value or lets an exception escape.
 */
package com.solbevo.vdi.vlsi.server.users;

import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.users.UnauthenticatedAccessUser;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class UnauthenticatedAccessUserServer extends ManagedObjectBase implements
         UnauthenticatedAccessUser {

   /**
    * Passes the managed object id and adapter server to ManagedObjectBase unchanged; the class
    * keeps no state of its own.
    */
   public UnauthenticatedAccessUserServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void update(UnauthenticatedAccessUserData userData, Future<UserOrGroupId> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         // A new manager per call ties it to the context of this request rather than sharing one
         // across calls.
         UnauthenticatedAccessUserManager mgr = new UnauthenticatedAccessUserManager(ctx);
         future.set(mgr.update(userData));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void create(UnauthenticatedAccessUserData userData, Future<UserOrGroupId> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UnauthenticatedAccessUserManager mgr = new UnauthenticatedAccessUserManager(ctx);
         future.set(mgr.create(userData));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void delete(UserOrGroupId userId, Future<Void> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UnauthenticatedAccessUserManager mgr = new UnauthenticatedAccessUserManager(ctx);
         mgr.delete(userId);
         // Delete has no result, so the no-argument set() marks the Future done.
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void get(UserOrGroupId userId, Future<UnauthenticatedAccessUserInfo> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UnauthenticatedAccessUserManager mgr = new UnauthenticatedAccessUserManager(ctx);
         future.set(mgr.get(userId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void list(Future<UnauthenticatedAccessUserInfo[]> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UnauthenticatedAccessUserManager mgr = new UnauthenticatedAccessUserManager(
               ctx);
         future.set(mgr.list());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void isUnauthenticatedAccessUser(UserOrGroupId userId, Future<Boolean> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UnauthenticatedAccessUserManager mgr = new UnauthenticatedAccessUserManager(ctx);
         future.set(mgr.isUnaunthenticatedAccessUser(userId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }
}
