/*
 * Serves the unauthenticated access user API as a managed object. Each operation fetches the
 * ViewAPIContext of the current call, builds a fresh UnauthenticatedAccessUserManager on it,
 * delegates the work, and completes the supplied Future. Failures never leave a method; FaultUtil
 * puts them into the Future instead. No state is kept between calls beyond what the base class
 * holds from the constructor.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.UnauthenticatedAccessUser;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class UnauthenticatedAccessUserServer extends ManagedObjectBase implements UnauthenticatedAccessUser {

   /**
    * Passes the managed object id and adapter server to ManagedObjectBase.
    */
   public UnauthenticatedAccessUserServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void update(UnauthenticatedAccessUserData userData, Future<UserOrGroupId> f) {
      // The context is read inside the try, so a failure to obtain it also reaches the caller as a
      // fault.
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UnauthenticatedAccessUserManager mgr = new UnauthenticatedAccessUserManager(ctx);
         f.set(mgr.update(userData));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void create(UnauthenticatedAccessUserData userData, Future<UserOrGroupId> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UnauthenticatedAccessUserManager mgr = new UnauthenticatedAccessUserManager(ctx);
         f.set(mgr.create(userData));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void delete(UserOrGroupId userId, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UnauthenticatedAccessUserManager mgr = new UnauthenticatedAccessUserManager(ctx);
         mgr.delete(userId);
         // Completes the void Future only after mgr.delete returns without throwing.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void get(UserOrGroupId userId, Future<UnauthenticatedAccessUserInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UnauthenticatedAccessUserManager mgr = new UnauthenticatedAccessUserManager(ctx);
         f.set(mgr.get(userId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void list(Future<UnauthenticatedAccessUserInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UnauthenticatedAccessUserManager mgr = new UnauthenticatedAccessUserManager(ctx);
         f.set(mgr.list());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void isUnauthenticatedAccessUser(UserOrGroupId userId, Future<Boolean> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UnauthenticatedAccessUserManager mgr = new UnauthenticatedAccessUserManager(ctx);
         // Returns the manager's true or false answer for the given id.
         f.set(mgr.isUnaunthenticatedAccessUser(userId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
