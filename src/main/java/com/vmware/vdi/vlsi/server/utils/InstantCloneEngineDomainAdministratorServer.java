/*
 * Exposes the instant clone engine domain administrator operations as a remote managed object,
 * turning each call into a result or fault on a future instead of a return value. Every method
 * follows the same path: it reads the caller's ViewAPIContext, builds a new
 * InstantCloneEngineDomainAdministratorManager bound to that context, and delegates one operation
 * to it. The manager's result is placed in the supplied future, or any Throwable is converted by
 * FaultUtil into a fault on that same future. No state is kept on the object between calls apart
 * from what the base class holds.
 */
package com.vmware.vdi.vlsi.server.utils;

import com.vmware.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.InstantCloneEngineDomainAdministrator;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class InstantCloneEngineDomainAdministratorServer extends ManagedObjectBase implements
      InstantCloneEngineDomainAdministrator {

   /**
    * The managed object id and adapter server are handed straight to ManagedObjectBase, which
    * handles registration and identity; this class adds no fields of its own.
    */
   public InstantCloneEngineDomainAdministratorServer(
         final String moId,
         final AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void create(
         final InstantCloneEngineDomainAdministratorSpec domainAdministratorSpec,
         final Future<InstantCloneEngineDomainAdministratorId> domainAdministratorIdResult)
   {
      try {
         // The context is fetched on every call, so each manager instance works with the
         // privileges and data context of the current caller only.
         final ViewAPIContext ctx = ViewAPIContext.get();
         final InstantCloneEngineDomainAdministratorManager mgr = new InstantCloneEngineDomainAdministratorManager(
               ctx);
         domainAdministratorIdResult.set(mgr.create(domainAdministratorSpec));
      } catch (final Throwable t) {
         // Catching Throwable rather than Exception means even errors and runtime failures reach
         // the caller as a fault on the future instead of escaping the handler and leaving the
         // future unset.
         FaultUtil.setExceptionInFuture(domainAdministratorIdResult, t);
      }
   }

   @Override
   public void delete(
         final InstantCloneEngineDomainAdministratorId domainAdministratorId,
         final Future<Void> voidResult)
   {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final InstantCloneEngineDomainAdministratorManager mgr = new InstantCloneEngineDomainAdministratorManager(
               ctx);
         mgr.delete(domainAdministratorId);
         // For void operations set() with no value signals completion; it runs only if the delete
         // above returned without throwing.
         voidResult.set();
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(voidResult, t);
      }
   }

   @Override
   public void getADSitesInfo(
         final InstantCloneEngineDomainAdministratorId domainAdministratorId,
         final Future<ADSiteInfo[]> getADSiteInfoResult)
   {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final InstantCloneEngineDomainAdministratorManager mgr = new InstantCloneEngineDomainAdministratorManager(
               ctx);
         // The manager's array of site entries is passed back unchanged as the future's value.
         getADSiteInfoResult.set(mgr.getADSitesInfo(domainAdministratorId));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(getADSiteInfoResult, t);
      }
   }

   @Override
   public void get(
         final InstantCloneEngineDomainAdministratorId domainAdministratorId,
         final Future<InstantCloneEngineDomainAdministratorInfo> domainAdministratorInfoResult)
   {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final InstantCloneEngineDomainAdministratorManager mgr = new InstantCloneEngineDomainAdministratorManager(
               ctx);
         domainAdministratorInfoResult.set(mgr.get(domainAdministratorId));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(domainAdministratorInfoResult, t);
      }
   }

   @Override
   public void list(
         final Future<InstantCloneEngineDomainAdministratorInfo[]> domainAdministratorInfoListResult)
   {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final InstantCloneEngineDomainAdministratorManager mgr = new InstantCloneEngineDomainAdministratorManager(
               ctx);
         // Unlike the other operations, listing needs no id, so the manager is asked for every
         // domain administrator visible in this context.
         domainAdministratorInfoListResult.set(mgr.list());
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(domainAdministratorInfoListResult, t);
      }
   }

   @Override
   public void update(
         final InstantCloneEngineDomainAdministratorId domainAdministratorId,
         final MapEntry[] domainAdministratorInfoMap,
         final Future<Void> voidResult)
   {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final InstantCloneEngineDomainAdministratorManager mgr = new InstantCloneEngineDomainAdministratorManager(
               ctx);
         // The map entries carry the field changes to apply to the identified administrator; the
         // future is completed only after the manager has applied them without error.
         mgr.update(domainAdministratorId, domainAdministratorInfoMap);
         voidResult.set();
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(voidResult, t);
      }
   }

}
