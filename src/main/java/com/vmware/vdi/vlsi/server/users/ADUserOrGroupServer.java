/*
 * Serves the ADUserOrGroup managed object by forwarding each remote call to a new
 * ADUserOrGroupManager built from the caller's ViewAPIContext. Every method takes a Future instead
 * of returning a value. The manager's result is set into that Future. Any Throwable raised while
 * fetching the context, building the manager or running the call is handed to
 * FaultUtil.setExceptionInFuture, so no exception leaves these methods. No method keeps state in
 * this object, so calls do not depend on one another or on their order.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ADUserOrGroupServer extends ManagedObjectBase implements ADUserOrGroup
{
   /**
    * moId and server are passed straight to ManagedObjectBase; this class adds no fields of its
    * own.
    */
   public ADUserOrGroupServer(String moId, AdapterServer server)
   {
      super(moId, server);
   }
   
   @Override
   public void get(UserOrGroupId entityId, Future<ADUserOrGroupInfo> f) {
      try {
         // The context is looked up on each call rather than stored, so each request uses whatever
         // context is current when ViewAPIContext.get() runs.
         ViewAPIContext ctx = ViewAPIContext.get();
         ADUserOrGroupManager manager = new ADUserOrGroupManager(ctx);
         f.set(manager.get(entityId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getSummaryView(UserOrGroupId entityId,
         Future<ADUserOrGroupSummaryView> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ADUserOrGroupManager manager = new ADUserOrGroupManager(ctx);
         f.set(manager.getSummaryView(entityId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getView(UserOrGroupId entityId, Future<ADUserOrGroupView> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ADUserOrGroupManager manager = new ADUserOrGroupManager(ctx);
         f.set(manager.getView(entityId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getInfos(UserOrGroupId[] entityIds,
         Future<ADUserOrGroupInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ADUserOrGroupManager manager = new ADUserOrGroupManager(ctx);
         // The whole id array goes to the manager in one call, so a throw for any id fails the
         // whole future rather than yielding partial results.
         f.set(manager.getInfos(entityIds));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getSummaryViews(UserOrGroupId[] entityIds,
         Future<ADUserOrGroupSummaryView[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ADUserOrGroupManager manager = new ADUserOrGroupManager(ctx);
         f.set(manager.getSummaryViews(entityIds));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getViews(UserOrGroupId[] entityIds, Future<ADUserOrGroupView[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ADUserOrGroupManager manager = new ADUserOrGroupManager(ctx);
         f.set(manager.getViews(entityIds));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void refresh(UserOrGroupId entityId, Future<ADUserOrGroupSummaryView> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ADUserOrGroupManager manager = new ADUserOrGroupManager(ctx);
         // refresh answers with a summary view, the same type getSummaryView returns, not an info
         // object.
         f.set(manager.refresh(entityId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void refreshUsersOrGroups(UserOrGroupId[] ids, Future<ADUserOrGroupSummaryView[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ADUserOrGroupManager manager = new ADUserOrGroupManager(ctx);
         f.set(manager.refreshUsersOrGroups(ids));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
   @Override
   public void validateCredentials(ADUserCredentialSpec userCredential, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ADUserOrGroupManager manager = new ADUserOrGroupManager(ctx);
         // The manager returns no value here, so f.set() with no argument completes the future
         // only after this call returns without throwing.
         manager.validateCredentials(userCredential);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getEntitlementGroups(UserOrGroupId entityId,
         Future<ADGroupInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ADUserOrGroupManager manager = new ADUserOrGroupManager(ctx);
         // The manager method is getEntitlementGroup, singular, though the result is an array of
         // group infos.
         f.set(manager.getEntitlementGroup(entityId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void authenticate(ADUserCredentialSpec spec,
         com.vmware.vim.vmomi.core.Future<ADUserInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ADUserOrGroupManager manager = new ADUserOrGroupManager(ctx);
         // authenticate and changePassword both yield the manager's ADUserInfo for the given spec.
         f.set(manager.authenticate(spec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      } 
   }

   @Override
   public void changePassword(ADUserChangePasswordSpec spec,
         com.vmware.vim.vmomi.core.Future<ADUserInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ADUserOrGroupManager manager = new ADUserOrGroupManager(ctx);
         f.set(manager.changePassword(spec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      } 
   }
}
