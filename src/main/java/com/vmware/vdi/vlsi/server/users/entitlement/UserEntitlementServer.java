/*
 * Exposes create, delete and read of user entitlements as a managed object, with single and batch
 * forms of each. Every method takes the same path: it gets the current ViewAPIContext, builds a
 * new UserEntitlementManager from it for that one call, delegates to the matching manager method
 * and completes the Future with the result. Any Throwable raised along the way is passed to
 * FaultUtil.setExceptionInFuture instead of escaping to the caller.
 */
package com.vmware.vdi.vlsi.server.users.entitlement;

import com.vmware.vdi.vlsi.binding.vdi.entity.UserEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.users.UserEntitlement;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class UserEntitlementServer extends ManagedObjectBase implements UserEntitlement {
   /**
    * moId and server go straight to ManagedObjectBase; this class keeps no fields of its own.
    */
   public UserEntitlementServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void create(final UserEntitlementBase base,
                      final Future<UserEntitlementId> f) {
      try {
         // The context is looked up inside the try, so a failure to obtain it is reported through
         // the Future like any other fault.
         final ViewAPIContext ctx = ViewAPIContext.get();
         // A fresh manager per call means no manager state is carried from one request to the next
         // through this server object.
         final UserEntitlementManager manager = new UserEntitlementManager(ctx);
         final UserEntitlementId idx = manager.create(base);
         // Reached only when manager.create returned normally, so the Future never receives both
         // an id and a fault from this path.
         f.set(idx);
      } catch (final Throwable t) {
         // this will catch any exceptions thrown by the try block
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void delete(final UserEntitlementId entityId,
                      final Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final UserEntitlementManager manager = new UserEntitlementManager(ctx);
         manager.delete(entityId);
         // The no-argument set completes a Void Future once the delete has finished without
         // throwing.
         f.set();
      } catch (final Throwable t) {
         // this will catch any exceptions thrown by the try block
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void get(final UserEntitlementId entityId,
                   final Future<UserEntitlementInfo> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final UserEntitlementManager manager = new UserEntitlementManager(ctx);
         final UserEntitlementInfo data = manager.get(entityId);
         f.set(data);
      } catch (final Throwable t) {
         // this will catch any exceptions thrown by the try block
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void createUserEntitlements(final UserEntitlementBase[] bases,
                                      final Future<UserEntitlementId[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final UserEntitlementManager manager = new UserEntitlementManager(ctx);
         // The whole array is handed to the manager in one call, and the returned id array is set
         // as a single result.
         final UserEntitlementId[] idx = manager.createUserEntitlements(bases);
         f.set(idx);
      } catch (final Throwable t) {
         // this will catch any exceptions thrown by the try block
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void deleteUserEntitlements(final UserEntitlementId[] entityIds,
                                      final Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final UserEntitlementManager manager = new UserEntitlementManager(ctx);
         // One failure anywhere in the batch delete surfaces as a single fault on the Future.
         manager.deleteUserEntitlements(entityIds);
         f.set();
      } catch (final Throwable t) {
         // this will catch any exceptions thrown by the try block
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getInfos(final UserEntitlementId[] entityIds,
                        final Future<UserEntitlementInfo[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final UserEntitlementManager manager = new UserEntitlementManager(ctx);
         // The info array comes back from the manager as is and is passed on unchanged.
         final UserEntitlementInfo[] info = manager.getInfos(entityIds);
         f.set(info);
      } catch (final Throwable t) {
         // this will catch any exceptions thrown by the try block
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
