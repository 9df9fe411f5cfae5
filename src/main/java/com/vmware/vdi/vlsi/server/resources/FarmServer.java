/*
 * Exposes farm operations to remote callers by handing each request to a manager object and
 * reporting the outcome through the supplied Future. Every method takes the context from
 * ViewAPIContext.get() and builds a new manager bound to it. It then sets the future's value, or
 * completes it empty for void calls. Any Throwable is passed to FaultUtil.setExceptionInFuture
 * instead of leaving the method. Creation and update go to FarmCreationManager, reads to
 * FarmRetrievalManager, application and server membership to FarmManager, and maintenance and
 * image calls to FarmInstantCloneEngineManager. The class keeps no state of its own beyond what
 * the base class holds.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Application;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class FarmServer extends ManagedObjectBase
                            implements Farm {
    /**
     * The managed-object id and server go to ManagedObjectBase unchanged; this class adds no
     * fields, so a new manager per call is the only per-request state.
     */
    public FarmServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    /**
     * The future is completed only after FarmDeletionManager.delete returns, so a failure during
     * deletion reaches the caller as an exception, never as a success.
     */
    @Override
    public void delete(FarmId farmId, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            FarmDeletionManager farmDeletionManager = new FarmDeletionManager(ctx);
            farmDeletionManager.delete(farmId);
            f.set();
        } catch (Throwable t) {
            // Catching Throwable rather than Exception routes errors as well as checked and
            // runtime exceptions into the future instead of propagating them out of this method.
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void get(FarmId farmId, Future<FarmInfo> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            FarmRetrievalManager farmRetrievalManager = new FarmRetrievalManager(ctx);
            f.set(farmRetrievalManager.get(farmId));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void update(FarmId farmId, MapEntry[] updateMap, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            // Updates go through FarmCreationManager, the same manager create uses, with the
            // key/value update entries passed along unchanged.
            FarmCreationManager farmCreationManager = new FarmCreationManager(ctx);
            farmCreationManager.update(farmId,updateMap);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void create(FarmSpec spec, Future<FarmId> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            FarmCreationManager farmCreationManager = new FarmCreationManager(ctx);
            // The FarmId returned by the creation manager becomes the future's value, so the
            // caller learns the new farm's id only on success.
            f.set(farmCreationManager.create(spec));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void discoverInstalledApplications(FarmId farmId, Future<Application.ApplicationDiscoveryData[]> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            FarmManager farmManager = new FarmManager(ctx);
            f.set(farmManager.discoverInstalledApplications(farmId));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void addRDSServers(FarmId farmId, RDSServerId[] rdsServerIds,
            Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            FarmManager farmManager = new FarmManager(ctx);
            // The server id array is passed through with no null or empty check here, so how such
            // input is handled is left to FarmManager.
            farmManager.addRDSServers(farmId,rdsServerIds);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void removeRDSServers(FarmId farmId, RDSServerId[] rdsServerIds,
            Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            FarmManager farmManager = new FarmManager(ctx);
            farmManager.removeRDSServers(farmId,rdsServerIds);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void validateInstalledApplications(FarmId farmId, String[] appExePaths,
            Future<MissingApplicationInstallationData[]> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            FarmManager farmManager = new FarmManager(ctx);
            // The returned array of missing-installation records is set as the result; the
            // executable paths are forwarded as given.
            f.set(farmManager.validateInstalledApplications(farmId,appExePaths));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void getSummaryView(FarmId farmId, Future<FarmSummaryView> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            FarmRetrievalManager farmRetrievalManager = new FarmRetrievalManager(ctx);
            f.set(farmRetrievalManager.getSummaryView(farmId));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void recompose(FarmId farmId, RecomposeSpec spec, Future<Void> f) {
        try {
            // The exception is thrown and caught at once so it reaches the caller through the same
            // FaultUtil path as every other failure; farmId and spec are never read.
            throw new UnsupportedOperationException("Recompose operation failed. View Composer is no longer supported from Horizon version 2012 onwards.");
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void cancelScheduleMaintenance(FarmId farmId, String mode, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            FarmInstantCloneEngineManager mgr = new FarmInstantCloneEngineManager(ctx);
            // The mode string is forwarded without validation, so which modes are accepted is
            // decided by the manager.
            mgr.cancelScheduleMaintenance(farmId,mode);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void scheduleMaintenance(FarmId farmId, MaintenanceSpec spec, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            FarmInstantCloneEngineManager mgr = new FarmInstantCloneEngineManager(ctx);
            mgr.scheduleMaintenance(farmId,spec);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void promotePendingImage(FarmId farmId, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            FarmInstantCloneEngineManager mgr = new FarmInstantCloneEngineManager(ctx);
            mgr.promotePendingImage(farmId);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void applyImage(FarmId farmId, RDSServerId[] rdsServers, boolean pendingImage, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            FarmInstantCloneEngineManager mgr = new FarmInstantCloneEngineManager(ctx);
            // The pendingImage flag and server list are forwarded as given to the manager.
            mgr.applyImage(farmId,rdsServers,pendingImage);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void imageManagementScheduleMaintenance(FarmId farmId, MaintenanceSpec spec, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            FarmInstantCloneEngineManager mgr = new FarmInstantCloneEngineManager(ctx);
            // Takes the same MaintenanceSpec type as scheduleMaintenance but calls a separate
            // manager method, so the two are not interchangeable.
            mgr.imageManagementScheduleMaintenance(farmId,spec);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void getByNamingPattern(String namingPattern, Future<FarmInfo> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            FarmRetrievalManager farmRetrievalManager = new FarmRetrievalManager(ctx);
            // Looks the farm up by naming pattern instead of by id, returning the same FarmInfo
            // type as get.
            f.set(farmRetrievalManager.getByNamingPattern(namingPattern));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
