/*
 * Exposes the application icon operations as a managed object, delegating each one to
 * ApplicationIconManager. Every method takes the ViewAPIContext of the current call and builds a
 * new manager, so calls share no state. It then completes the Future with the manager's result.
 * Any Throwable, including runtime errors, is turned into a fault in the Future by FaultUtil
 * instead of leaving the method.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationIconId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.resources.ApplicationIcon;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ApplicationIconServer extends ManagedObjectBase implements ApplicationIcon {

   public ApplicationIconServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   /**
    * Returns the icon info for one icon id through the Future.
    */
   @Override
   public void get(ApplicationIconId applicationIconId,
         Future<ApplicationIconInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ApplicationIconManager mgr = new ApplicationIconManager(ctx);
         f.set(mgr.get(applicationIconId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * Passes the requested height and width and the application ids to the manager unchanged, and
    * returns summary views.
    */
   @Override
   public void getSummaryViewByApplications(int height, int width,
         ApplicationId[] applicationIds, 
         Future<ApplicationIconSummaryView[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ApplicationIconManager mgr = new ApplicationIconManager(ctx);
         f.set(mgr.getSummaryViewByApplications(height, width, applicationIds));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   /**
    * Like getSummaryViewByApplications, but returns full icon infos.
    */
   @Override
   public void getByApplications(int height, int width,
         ApplicationId[] applicationIds, 
         Future<ApplicationIconInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ApplicationIconManager mgr = new ApplicationIconManager(ctx);
         f.set(mgr.getByApplications(height, width, applicationIds));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getInfos(ApplicationIconId[] entityIds,
           Future<ApplicationIconInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ApplicationIconManager mgr = new ApplicationIconManager(ctx);
         f.set(mgr.getInfos(entityIds));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
   
   /**
    * Delivers the id of the icon that the manager creates from the spec.
    */
   @Override
   public void createAndAssociate(ApplicationIconSpec spec,
         Future<ApplicationIconId> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ApplicationIconManager mgr = new ApplicationIconManager(ctx);
         f.set(mgr.createAndAssociate(spec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void removeAssociations(ApplicationIconId id,
         ApplicationId[] application, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ApplicationIconManager mgr = new ApplicationIconManager(ctx);
         mgr.removeAssociations(id, application);
         // The void Future is completed only after the manager call returns without throwing.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void updateAssociations(ApplicationIconId id,
         ApplicationId[] applications, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ApplicationIconManager mgr = new ApplicationIconManager(ctx);
         // Any failure in the manager skips f.set() and reaches the caller as a fault.
         mgr.updateAssociations(id, applications);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
