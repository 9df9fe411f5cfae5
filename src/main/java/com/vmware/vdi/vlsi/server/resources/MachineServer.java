/*
 * Implements the Machine managed object by delegating each operation to a new MachineManager built
 * from the current ViewAPIContext. Read operations set the manager's result on the supplied
 * Future, and void operations call f.set() once the manager returns. Any Throwable from the
 * context lookup, the manager's construction or the call itself goes to
 * FaultUtil.setExceptionInFuture rather than being thrown, so callers see failure only through the
 * future. Apart from what ManagedObjectBase holds, no state persists between calls.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Machine;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class MachineServer extends ManagedObjectBase implements Machine {
   /**
    * moId and server are passed unchanged to ManagedObjectBase.
    */
   public MachineServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   /**
    * Context lookup and manager construction sit inside the try, so a failure in either also
    * reaches the future as a fault.
    */
   @Override
   public void get(MachineId id, Future<MachineInfo> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         f.set(mgr.get(id));
      } catch (Throwable t) {
         // Catching Throwable means Errors as well as exceptions are reported through the future.
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * The ids array goes to the manager as given; any empty-array or per-id behaviour belongs to
    * the manager.
    */
   @Override
   public void getInfos(MachineId[] ids, Future<MachineInfo[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         f.set(mgr.getInfos(ids));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * f.set() runs only after update returns, so a failed update never signals success.
    */
   @Override
   public void update(MachineId id, MapEntry[] updates, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         mgr.update(id, updates);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * The DeleteSpec is forwarded as given; the manager decides how it affects the delete.
    */
   @Override
   public void delete(MachineId id, DeleteSpec spec, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         mgr.delete(id, spec);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * Single-id summary; the returned view is set on the future as produced by the manager.
    */
   @Override
   public void getSummaryView(MachineId id, Future<MachineSummaryView> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         f.set(mgr.getSummaryView(id));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getSummaryViews(MachineId[] ids, Future<MachineSummaryView[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         f.set(mgr.getSummaryViews(ids));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * Each single-machine action (reset, restart, rebuild, maintenance entry and exit, recover)
    * follows the same pattern: delegate, then complete the future with set().
    */
   @Override
   public void reset(MachineId id, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         mgr.reset(id);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
	public void restart(MachineId id, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         mgr.restart(id);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
	}

   @Override
   public void rebuild(MachineId id, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         mgr.rebuild(id);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void enterMaintenanceMode(MachineId id, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         mgr.enterMaintenanceMode(id);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void exitMaintenanceMode(MachineId id, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         mgr.exitMaintenanceMode(id);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * Bulk variant of delete. The whole array and spec go to the manager in one call, and the
    * future reports one outcome for the batch.
    */
   @Override
   public void deleteMachines(MachineId[] ids, DeleteSpec spec, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         mgr.deleteMachines(ids, spec);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * Bulk actions report a single fault for the batch if the manager throws; per-machine outcomes
    * are not separated here.
    */
   @Override
   public void resetMachines(MachineId[] ids, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         mgr.resetMachines(ids);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void restartMachines(MachineId[] ids, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         mgr.restartMachines(ids);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void rebuildMachines(MachineId[] ids, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         mgr.rebuildMachines(ids);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void enterMaintenanceModeMachines(MachineId[] ids, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         mgr.enterMaintenanceModeMachines(ids);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void exitMaintenanceModeMachines(MachineId[] ids, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         mgr.exitMaintenanceModeMachines(ids);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * Besides the getters and getMachineStateCounts, this is the only operation that returns a
    * value, the RegisterResult from the manager.
    */
   @Override
   public void register(RegisterSpec spec, Future<RegisterResult> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         f.set(mgr.register(spec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void recover(MachineId id, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         mgr.recover(id);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void recoverMachines(MachineId[] ids, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         mgr.recoverMachines(ids);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * Task cancellation is forwarded per id array, like the other bulk calls.
    */
   @Override
   public void cancelTasks(MachineId[] ids, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         mgr.cancelTasks(ids);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * User ids are passed through unchanged; the future completes only after the manager finishes
    * assigning.
    */
   @Override
   public void assignUsers(MachineId id, UserOrGroupId[] userIds, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         mgr.assignUsers(id, userIds);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   @Override
   public void unassignUsers(MachineId id, UserOrGroupId[] userIds, Future<Void> f) {

      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         mgr.unassignUsers(id, userIds);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * The spec is unpacked into id and aliases. A null spec raises NullPointerException inside the
    * try, which becomes a fault in the future.
    */
   @Override
   public void updateMachineAliases(MachineAliasUpdateSpec spec, Future<Void> f) {

      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final MachineManager mgr = new MachineManager(ctx);
         mgr.updateMachineAliases(spec.id, spec.aliases);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   /**
    * Takes no arguments, so the counts returned depend only on the manager and the caller's
    * context.
    */
   @Override
   public void getMachineStateCounts(
         Future<MachineStateCounts> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         MachineManager manager = new MachineManager(ctx);
         f.set(manager.getMachineStateCounts());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
