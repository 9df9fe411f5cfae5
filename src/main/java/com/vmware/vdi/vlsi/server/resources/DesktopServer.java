/*
 * Serves the Desktop managed object. Each operation gets the caller's ViewAPIContext, builds a new
 * manager for that one call, delegates to it, and completes the supplied Future with the result,
 * or with no value for void operations. Lookup by id or naming pattern goes to
 * DesktopRetrievalManager, create and update to DesktopCreationManager, and deletion to
 * DesktopDeletionManager. Machine membership goes to DesktopAddRemoveMachineManager, views and
 * application checks to DesktopManager, and image operations to DesktopInstantCloneEngineManager.
 * Every method catches any Throwable, including one raised while getting the context, and hands it
 * to FaultUtil.setExceptionInFuture, so callers learn of failures only through the Future.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Application;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class DesktopServer extends ManagedObjectBase implements Desktop
{
   /**
    * Passes the managed object id and adapter server straight to ManagedObjectBase; the class
    * keeps no fields, so calls share no state here.
    */
   public DesktopServer(String moId, AdapterServer server)
   {
      super(moId, server);
   }

   @Override
   public void get(DesktopId desktopId, Future<DesktopInfo> f)
   {
      try {
         // Getting the context inside the try means a missing or failing context also ends up in
         // the Future rather than escaping the call.
         ViewAPIContext apiCtx = ViewAPIContext.get();

         DesktopRetrievalManager mgr = new DesktopRetrievalManager(apiCtx);
         // Whatever the manager returns, including null, becomes the Future's value.
         f.set(mgr.get(desktopId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void update(DesktopId desktopId, MapEntry[] map, Future<Void> f)
   {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         DesktopCreationManager mgr = new DesktopCreationManager(apiCtx);
         // Applies the key/value MapEntry pairs through the same manager that creates desktops;
         // f.set() runs only after update returns, so a thrown error never leaves the Future
         // marked as success.
         mgr.update(desktopId, map);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void create(DesktopSpec desktopSpec, Future<DesktopId> f)
   {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         DesktopCreationManager mgr = new DesktopCreationManager(apiCtx);
         // The Future receives the DesktopId of the new desktop as returned by the manager.
         f.set(mgr.create(desktopSpec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void delete(DesktopId desktopId, DesktopDeleteSpec spec, Future<Void> f)
   {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         DesktopDeletionManager mgr = new DesktopDeletionManager(apiCtx);
         // The delete spec is passed through unchanged, so its options are interpreted only by
         // DesktopDeletionManager.
         mgr.delete(desktopId, spec);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void addMachineToManualDesktop(DesktopId desktopId, MachineId machine, Future<Void> f)
   {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         DesktopAddRemoveMachineManager mgr = new DesktopAddRemoveMachineManager(apiCtx);
         // The single-machine form; the array form below uses the same manager with a MachineId
         // array instead.
         mgr.addMachineToManualDesktop(desktopId, machine);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void addMachinesToManualDesktop(DesktopId desktopId, MachineId[] machines, Future<Void> f)
   {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         DesktopAddRemoveMachineManager mgr = new DesktopAddRemoveMachineManager(apiCtx);
         mgr.addMachinesToManualDesktop(desktopId, machines);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void removeMachineFromManualDesktop(DesktopId desktopId, MachineId machine, Future<Void> f)
   {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         DesktopAddRemoveMachineManager mgr = new DesktopAddRemoveMachineManager(apiCtx);
         // Removal mirrors the add methods above: one manager per call, with no value set on
         // success.
         mgr.removeMachineFromManualDesktop(desktopId, machine);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void removeMachinesFromManualDesktop(DesktopId desktopId, MachineId[] machines, Future<Void> f)
   {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         DesktopAddRemoveMachineManager mgr = new DesktopAddRemoveMachineManager(apiCtx);
         mgr.removeMachinesFromManualDesktop(desktopId, machines);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getSummaryView(DesktopId desktopId, Future<DesktopSummaryView> f)
   {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         DesktopManager mgr = new DesktopManager(apiCtx);
         // Single-desktop summary; getSummaryViews below passes a whole id array to the manager in
         // one call and returns its array.
         f.set(mgr.getSummaryView(desktopId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getSummaryViews(DesktopId[] desktopIds, Future<Desktop.DesktopSummaryView[]> f)
   {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         DesktopManager mgr = new DesktopManager(apiCtx);
         f.set(mgr.getSummaryViews(desktopIds));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getDetailView(DesktopId desktopId, Future<DesktopDetailView> f)
   {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         DesktopManager mgr = new DesktopManager(apiCtx);
         // Detail view comes from the same DesktopManager that builds summary views.
         f.set(mgr.getDetailView(desktopId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void addMachineToSpecifiedNamingDesktop(DesktopId desktopId, SpecifiedName machine, Future<Void> f)
   {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         DesktopAddRemoveMachineManager mgr = new DesktopAddRemoveMachineManager(apiCtx);
         // Adds a machine by SpecifiedName rather than MachineId; the array variant below follows
         // the same pattern.
         mgr.addMachineToSpecifiedNamingDesktop(desktopId, machine);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void addMachinesToSpecifiedNamingDesktop(DesktopId desktopId, SpecifiedName[] machines, Future<Void> f)
   {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         DesktopAddRemoveMachineManager mgr = new DesktopAddRemoveMachineManager(apiCtx);
         mgr.addMachinesToSpecifiedNamingDesktop(desktopId, machines);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void refresh(DesktopId id, RefreshSpec spec, Future<Void> f)
   {
      try {
         // The exception is thrown and caught within this method, so no manager is reached, id and
         // spec are ignored, and the Future completes with this UnsupportedOperationException;
         // rebalance and recompose below work the same way.
         throw new UnsupportedOperationException("Refresh operation failed. View Composer is no longer supported from Horizon version 2012 onwards.");
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void rebalance(DesktopId id, RebalanceSpec spec, Future<Void> f)
   {
      try {
         throw new UnsupportedOperationException("Rebalance operation failed. View Composer is no longer supported from Horizon version 2012 onwards.");
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void recompose(DesktopId id, RecomposeSpec spec, Future<Void> f)
   {
      try {
         throw new UnsupportedOperationException("Recompose operation failed. View Composer is no longer supported from Horizon version 2012 onwards.");
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void schedulePushImage(DesktopId desktopId, PushImageSpec spec,
         Future<Void> f)
   {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         DesktopInstantCloneEngineManager mgr = new DesktopInstantCloneEngineManager(ctx);
         // The push-image spec goes unchanged to DesktopInstantCloneEngineManager, which handles
         // all of the image operations below.
         mgr.schedulePushImage(desktopId, spec);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void promotePendingImage(DesktopId desktopId, Future<Void> f)
   {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         DesktopInstantCloneEngineManager mgr = new DesktopInstantCloneEngineManager(ctx);
         mgr.promotePendingImage(desktopId);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void applyImage(DesktopId desktopId, MachineId[] machines, boolean pendingImage, Future<Void> f)
   {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         DesktopInstantCloneEngineManager mgr = new DesktopInstantCloneEngineManager(ctx);
         // The pendingImage flag and machine array are passed through unchanged; which image each
         // value selects is decided by the manager.
         mgr.applyImage(desktopId, machines, pendingImage);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void imageManagementSchedulePushImage(DesktopId desktopId, ImageManagementPushImageSpec spec, Future<Void> f)
   {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         DesktopInstantCloneEngineManager mgr = new DesktopInstantCloneEngineManager(ctx);
         // Uses a separate ImageManagementPushImageSpec type but the same manager as
         // schedulePushImage.
         mgr.imageManagementSchedulePushImage(desktopId, spec);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void cancelScheduledPushImage(DesktopId desktopId, Future<Void> f)
   {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         DesktopInstantCloneEngineManager mgr = new DesktopInstantCloneEngineManager(ctx);
         // Takes only the desktop id; any cancellation rules live in the manager.
         mgr.cancelScheduledPushImage(desktopId);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void validateVmNamesInfo(ManualVirtualMachineDefinition manualVirtualMachineDefinition, Future<ManualVirtualMachineData[]> f)
   {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         DesktopManager mgr = new DesktopManager(ctx);
         // Validates a manual VM definition and returns the manager's per-VM data array as the
         // result.
         f.set(mgr.validateVmNamesInfo(manualVirtualMachineDefinition));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getByNamingPattern(String namingPattern, Future<DesktopInfo> f)
   {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         DesktopRetrievalManager mgr = new DesktopRetrievalManager(apiCtx);
         // The naming pattern string is passed as is; matching is left to DesktopRetrievalManager.
         f.set(mgr.getByNamingPattern(namingPattern));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void listGECompatibleDesktops(
         GlobalEntitlementId geId,
         Future<Desktop.DesktopSummaryView[]> f)
   {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         DesktopManager mgr = new DesktopManager(apiCtx);
         // Returns summary views of desktops that DesktopManager reports as compatible with the
         // given global entitlement.
         f.set(mgr.listGECompatibleDesktops(geId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void discoverInstalledApplications(DesktopId desktopId,
         Future<Application.ApplicationDiscoveryData[]> f)
   {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         DesktopManager mgr = new DesktopManager(ctx);
         // Returns the application discovery data that DesktopManager gathers for one desktop.
         f.set(mgr.discoverInstalledApplications(desktopId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void validateInstalledApplications(DesktopId desktopId,
         String[] appExePaths, Future<MissingApplicationInstallationData[]> f)
   {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         DesktopManager mgr = new DesktopManager(ctx);
         // The executable paths are passed unchanged; the result holds the manager's data on
         // missing installations.
         f.set(mgr.validateInstalledApplications(desktopId, appExePaths));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
