/*
 * Serves the Application managed object. Each operation gets the current ViewAPIContext, builds a
 * new ApplicationManager for it, delegates to it, and completes the Future with the result. Void
 * operations complete the Future with no value. Any Throwable, errors included, is passed into the
 * Future through FaultUtil.setExceptionInFuture, so no exception escapes to the adapter server.
 * The class declares no fields of its own.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Application;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ApplicationServer extends ManagedObjectBase implements Application {

   /**
    * The managed object id and adapter server go straight to ManagedObjectBase.
    */
   public ApplicationServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void create(final ApplicationSpec applicationSpec, final Future<ApplicationId> f) {
      try {
         // The context is fetched inside the try, so a failure to obtain it is reported through
         // the Future too.
         final ViewAPIContext ctx = ViewAPIContext.get();
         final ApplicationManager mgr = new ApplicationManager(ctx);
         // The Future is set only after create returns the new application's id.
         f.set(mgr.create(applicationSpec));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void delete(final ApplicationId applicationId, final Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final ApplicationManager mgr = new ApplicationManager(ctx);
         mgr.delete(applicationId);
         // Completes the Void future only after the manager's delete has returned without
         // throwing.
         f.set();
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void get(final ApplicationId applicationId, final Future<ApplicationInfo> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final ApplicationManager mgr = new ApplicationManager(ctx);
         f.set(mgr.get(applicationId));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void update(final ApplicationId applicationId, final MapEntry[] updateMap,
         final Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final ApplicationManager mgr = new ApplicationManager(ctx);
         // The update entries are applied by the manager; the Future completes only if none of
         // them throws.
         mgr.update(applicationId, updateMap);
         f.set();
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getSummaryView(final ApplicationId applicationId,
         final Future<ApplicationSummaryView> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final ApplicationManager mgr = new ApplicationManager(ctx);
         // Summary views are built by a manager bound to the current call's context.
         f.set(mgr.getSummaryView(applicationId));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getSummaryViews(final ApplicationId[] applicationIds,
         final Future<ApplicationSummaryView[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final ApplicationManager mgr = new ApplicationManager(ctx);
         // Builds all requested summary views in one manager call and returns them as an array.
         f.set(mgr.getSummaryViews(applicationIds));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void listGAECompatibleApplications(final GlobalApplicationEntitlementId gaeId,
         final Future<ApplicationSummaryView[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final ApplicationManager mgr = new ApplicationManager(ctx);
         // The manager decides which applications are compatible with the given global
         // entitlement; this method only relays the array.
         f.set(mgr.listGAECompatibleApplications(gaeId));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void deleteApplications(final ApplicationId[] ids, final Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final ApplicationManager mgr = new ApplicationManager(ctx);
         // Deletes the whole batch in one manager call; a failure anywhere in it reaches the
         // Future as an exception.
         mgr.deleteApplications(ids);
         f.set();
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
