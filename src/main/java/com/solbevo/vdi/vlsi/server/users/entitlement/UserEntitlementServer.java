/*
 * Exposes user entitlement create, delete and lookup operations, single and batched, as a managed
 * object whose methods all follow one pattern. Each call fetches the ViewAPIContext for the
 * current request, builds a fresh UserEntitlementManager around it, delegates the work, and
 * completes the supplied Future with the result or with the caught Throwable. No state is kept
 * between calls, so the methods carry no ordering requirement.
 */
package com.solbevo.vdi.vlsi.server.users.entitlement;

import com.solbevo.vdi.vlsi.binding.vdi.entity.UserEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.users.UserEntitlement;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class UserEntitlementServer extends ManagedObjectBase implements UserEntitlement {

   /**
    * The id and adapter server are passed to ManagedObjectBase unchanged; this class adds no
    * fields of its own.
    */
   public UserEntitlementServer(String id, AdapterServer server) {
      super(id, server);
   }

   @Override
   public void create(
         final UserEntitlement.UserEntitlementBase base,
         Future<UserEntitlementId> f) {
      // Catching Throwable, not just Exception, means even errors are turned into a fault on the
      // Future by FaultUtil, so the remote caller sees the outcome through the Future instead of
      // an exception leaving this method.
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UserEntitlementManager manager = new UserEntitlementManager(ctx);
         f.set(manager.create(base));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void delete(
         UserEntitlementId entityId,
         Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UserEntitlementManager manager = new UserEntitlementManager(ctx);
         manager.delete(entityId);
         // The Future is completed with no value only after delete returned normally; if delete
         // throws, this line is skipped and the catch completes the Future exceptionally.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void get(
         UserEntitlementId entityId,
         Future<UserEntitlement.UserEntitlementInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UserEntitlementManager manager = new UserEntitlementManager(ctx);
         f.set(manager.get(entityId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void createUserEntitlements(UserEntitlementBase[] bases, Future<UserEntitlementId[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UserEntitlementManager manager = new UserEntitlementManager(ctx);
         // The whole array goes to the manager in one call, and the id array it returns becomes
         // the Future's value as is.
         f.set(manager.createUserEntitlements(bases));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void deleteUserEntitlements(UserEntitlementId[] entityIds, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UserEntitlementManager manager = new UserEntitlementManager(ctx);
         manager.deleteUserEntitlements(entityIds);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getInfos(UserEntitlementId[] entityIds, Future<UserEntitlement.UserEntitlementInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UserEntitlementManager manager = new UserEntitlementManager(ctx);
         f.set(manager.getInfos(entityIds));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
