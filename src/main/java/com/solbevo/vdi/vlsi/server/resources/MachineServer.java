/*
 * Serves the Machine managed-object interface by forwarding each call to a new MachineManager.
 * Every method reads the current ViewAPIContext, builds the manager from it, and delegates. It
 * then completes the future with the manager's result, or with no value for Void operations.
 * Because every body catches Throwable, any failure, errors included, is passed into the future
 * through FaultUtil instead of leaving the method. No request state is kept on this object between
 * calls.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.vlsi.binding.vdi.entity.MachineId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Machine;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class MachineServer extends ManagedObjectBase implements Machine {

	/**
	 * The id and adapter server are passed unchanged to ManagedObjectBase.
	 */
	public MachineServer(String id, AdapterServer adapterServer) {
		super(id, adapterServer);
	}

	@Override
	public void get(MachineId id, Future<MachineInfo> f) {
		try {
			// The context is read on each call rather than kept in a field, so each manager is
			// built from the context current when that call runs.
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			// The future is set only after the lookup returns. If the lookup throws, f is
			// completed by the catch instead.
			f.set(mgr.get(id));
		}
		catch (Throwable t) {
			// Converts the throwable into a fault on the future. The caller sees the failure only
			// through f.
			FaultUtil.setExceptionInFuture(f, t);
		}

	}

	@Override
	public void getInfos(MachineId[] ids, Future<MachineInfo[]> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			// The whole id array goes to the manager in one call, so any exception fails the
			// entire future rather than single entries.
			f.set(mgr.getInfos(ids));
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}

	}

	@Override
	public void update(MachineId id, MapEntry[] updates, Future<Void> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			mgr.update(id, updates);
			// A Void future completes with no value, and only after update returns without
			// throwing.
			f.set();
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}

	}

	@Override
	public void delete(MachineId id, DeleteSpec spec, Future<Void> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			// The delete spec is forwarded unchanged to the manager.
			mgr.delete(id, spec);
			f.set();
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}

	}

	@Override
	public void getSummaryView(MachineId id, Future<MachineSummaryView> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			f.set(mgr.getSummaryView(id));
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}		
	}

	@Override
	public void getSummaryViews(MachineId[] ids, Future<MachineSummaryView[]> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			// As with getInfos, the array is handled in a single manager call.
			f.set(mgr.getSummaryViews(ids));
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}		
	}

	@Override
	public void reset(MachineId id, Future<Void> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			// Reset, restart and rebuild each take one id and signal success only through f.set()
			// after the manager call returns.
			mgr.reset(id);
			f.set();
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}		
	}

	@Override
	public void restart(MachineId id, Future<Void> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			mgr.restart(id);
			f.set();
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}		
	}

	@Override
	public void rebuild(MachineId id, Future<Void> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			mgr.rebuild(id);
			f.set();
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}		
	}

	@Override
	public void enterMaintenanceMode(MachineId id, Future<Void> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			// Entering and exiting maintenance mode are separate manager calls, each completed the
			// same way.
			mgr.enterMaintenanceMode(id);
			f.set();
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}		
	}

	@Override
	public void exitMaintenanceMode(MachineId id, Future<Void> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			mgr.exitMaintenanceMode(id);
			f.set();
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}		
	}

	@Override
	public void deleteMachines(MachineId[] ids, DeleteSpec spec, Future<Void> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			// The bulk variants below mirror the single-id ones: the manager receives the whole
			// array, and one failure fails the whole future.
			mgr.deleteMachines(ids, spec);
			f.set();
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}		
	}

	@Override
	public void resetMachines(MachineId[] ids, Future<Void> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			mgr.resetMachines(ids);
			f.set();
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}		
	}

	@Override
	public void restartMachines(MachineId[] ids, Future<Void> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			mgr.restartMachines(ids);
			f.set();
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}		
	}

	@Override
	public void rebuildMachines(MachineId[] ids, Future<Void> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			mgr.rebuildMachines(ids);
			f.set();
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}		
	}

	@Override
	public void enterMaintenanceModeMachines(MachineId[] ids, Future<Void> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			mgr.enterMaintenanceModeMachines(ids);
			f.set();
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}		
	}

	@Override
	public void exitMaintenanceModeMachines(MachineId[] ids, Future<Void> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			mgr.exitMaintenanceModeMachines(ids);
			f.set();
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}		
	}

	@Override
	public void register(RegisterSpec spec, Future<RegisterResult> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			// Unlike the other write operations, register returns the manager's RegisterResult
			// through the future.
			f.set(mgr.register(spec));
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}		
	}

	@Override
	public void recover(MachineId id, Future<Void> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			mgr.recover(id);
			f.set();
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}		
	}

	@Override
	public void recoverMachines(MachineId[] ids, Future<Void> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			mgr.recoverMachines(ids);
			f.set();
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}		
	}

	@Override
	public void cancelTasks(MachineId[] ids, Future<Void> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			// Takes ids only and completes with no value once the manager call returns.
			mgr.cancelTasks(ids);
			f.set();
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}
		
	}
	
	@Override
	public void assignUsers(MachineId id, UserOrGroupId[] userIds, Future<Void> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			// The user id array is passed as given to the manager for the one machine.
			mgr.assignUsers(id, userIds);
			f.set();
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}
	}
	
	@Override
	public void unassignUsers(MachineId id, UserOrGroupId userIds[], Future<Void> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			mgr.unassignUsers(id, userIds);
			f.set();
		} catch(Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}
	}
	
	@Override
	public void updateMachineAliases(MachineAliasUpdateSpec spec, Future<Void> f){
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			MachineManager mgr = new MachineManager(ctx);
			// The spec is unpacked here. A null spec throws a NullPointerException inside the try,
			// which then goes to the future like any other failure.
			mgr.updateMachineAliases(spec.id, spec.aliases);
			f.set();
		} catch (Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}
	}

	@Override
	public void getMachineStateCounts(Future<MachineStateCounts> f) {
		try {
			final ViewAPIContext ctx = ViewAPIContext.get();
			final MachineManager manager = new MachineManager(ctx);
	                // Takes no id. The counts come wholly from the manager built for this call.
	                f.set(manager.getMachineStateCounts());
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
	}
}
