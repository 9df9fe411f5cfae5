/*
 * Exposes user home site operations as a managed object. Each method fetches the current
 * ViewAPIContext and builds a new UserHomeSiteManager from it. It then delegates the call and
 * completes the Future with the manager's result. Any Throwable, errors included, is caught and
 * given to FaultUtil.setExceptionInFuture, so failures are reported through the future rather than
 * thrown to the caller. The class keeps no fields of its own, so calls share nothing beyond what
 * the base class holds.
 */
package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserHomeSiteId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.federation.UserHomeSite;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class UserHomeSiteServer extends ManagedObjectBase implements UserHomeSite {
   /**
    * The managed object id and adapter server go straight to ManagedObjectBase.
    */
   public UserHomeSiteServer(String moid, AdapterServer server) {
      super(moid, server);
   }

   public void get(UserHomeSiteId userHomeSiteId, Future<UserHomeSiteInfo> f) {
      // Getting the context sits inside the try, so a failure there is also delivered through the
      // future.
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UserHomeSiteManager manager = new UserHomeSiteManager(ctx);
         f.set(manager.get(userHomeSiteId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   /**
    * Passes the whole id array to the manager in one call and sets the returned array as the
    * result.
    */
   public void getInfos(UserHomeSiteId[] userHomeSiteIds, Future<UserHomeSiteInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UserHomeSiteManager manager = new UserHomeSiteManager(ctx);
         f.set(manager.getInfos(userHomeSiteIds));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   /**
    * The future receives the id that the manager returns for the newly created home site.
    */
   public void create(UserHomeSiteBase spec, Future<UserHomeSiteId> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UserHomeSiteManager manager = new UserHomeSiteManager(ctx);
         f.set(manager.create(spec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   /**
    * The manager returns an id array for the specification, which is set on the future unchanged.
    */
   public void createOrUpdate(UserHomeSitesSpec spec, Future<UserHomeSiteId[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UserHomeSiteManager manager = new UserHomeSiteManager(ctx);
         f.set(manager.createOrUpdate(spec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   /**
    * The result is whatever info array the manager lists for the given user or group.
    */
   public void list(UserOrGroupId userOrGroupId, Future<UserHomeSiteInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UserHomeSiteManager manager = new UserHomeSiteManager(ctx);
         f.set(manager.list(userOrGroupId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   /**
    * The future carries no value. f.set() is reached only after manager.delete returns, so a
    * failed delete leaves the future holding the exception instead.
    */
   public void delete(UserHomeSiteId userHomeSiteId, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UserHomeSiteManager manager = new UserHomeSiteManager(ctx);
         manager.delete(userHomeSiteId);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   /**
    * As with delete, the Void future completes only after every id passed in has been handled by
    * the manager without an exception.
    */
   public void deleteUserHomeSites(UserHomeSiteId[] userHomeSiteIds, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UserHomeSiteManager manager = new UserHomeSiteManager(ctx);
         manager.deleteUserHomeSites(userHomeSiteIds);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   /**
    * Takes a global entitlement id, while resolveForGAE takes a global application entitlement id.
    * Both hand the user or group through to the manager.
    */
   public void resolve(UserOrGroupId userOrGroupId, GlobalEntitlementId geId, Future<UserHomeSiteInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UserHomeSiteManager manager = new UserHomeSiteManager(ctx);
         f.set(manager.resolve(userOrGroupId, geId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   public void resolveForGAE(UserOrGroupId userOrGroupId, GlobalApplicationEntitlementId gaeId, Future<UserHomeSiteInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UserHomeSiteManager manager = new UserHomeSiteManager(ctx);
         f.set(manager.resolveForGAE(userOrGroupId, gaeId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   /**
    * Unlike the other methods, this returns resolution infos rather than home site infos, built by
    * the manager for the single user passed in.
    */
   public void resolveHomeSites(UserOrGroupId user, Future<UserHomeSiteResolutionInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         UserHomeSiteManager manager = new UserHomeSiteManager(ctx);
         f.set(manager.resolveHomeSites(user));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }
}
