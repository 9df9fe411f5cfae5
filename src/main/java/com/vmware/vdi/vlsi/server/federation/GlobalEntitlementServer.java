/*
 * Exposes global entitlement operations, including summary views and desktop membership, as a
 * managed object that answers through futures. Each method obtains the current ViewAPIContext,
 * builds a new GlobalEntitlementManager from it and delegates. Results go into the future, while
 * void operations call f.set() only after the manager call returns. Any Throwable is caught and
 * passed to FaultUtil, so failures reach the caller through the future rather than as a thrown
 * exception. The class holds no fields beyond what ManagedObjectBase keeps.
 */
package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalEntitlement;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class GlobalEntitlementServer extends ManagedObjectBase implements GlobalEntitlement {

    public GlobalEntitlementServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    /**
     * The manager is built per call and never cached, so each request runs with the context that
     * is current when it is made.
     */
    @Override
    public void create(GlobalEntitlementBase baseData, Future<GlobalEntitlementId> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalEntitlementManager manager = new GlobalEntitlementManager(ctx);
            f.set(manager.create(baseData));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void delete(GlobalEntitlementId geId, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalEntitlementManager manager = new GlobalEntitlementManager(ctx);
            manager.delete(geId);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void get(GlobalEntitlementId geId, Future<GlobalEntitlementInfo> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalEntitlementManager manager = new GlobalEntitlementManager(ctx);
            f.set(manager.get(geId));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    /**
     * The MapEntry array is passed to the manager unchanged; its keys are interpreted there, not
     * in this class.
     */
    @Override
    public void update(GlobalEntitlementId geId, MapEntry[] map, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalEntitlementManager manager = new GlobalEntitlementManager(ctx);
            manager.update(geId, map);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    /**
     * Single-id summary view; the result is set only if the manager returns without throwing.
     */
    @Override
    public void getSummaryView(
            GlobalEntitlementId geId,
            Future<GlobalEntitlementSummaryView> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalEntitlementManager manager = new GlobalEntitlementManager(ctx);
            f.set(manager.getSummaryView(geId));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    /**
     * Batch form of getSummaryView. One manager call handles all ids, so a failure there fails the
     * whole future and no partial results are set.
     */
    @Override
    public void getSummaryViews(GlobalEntitlementId[] geIds, Future<GlobalEntitlementSummaryView[]> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalEntitlementManager manager = new GlobalEntitlementManager(ctx);
            f.set(manager.getSummaryViews(geIds));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    /**
     * Adding and removing desktops share this shape. If the manager throws partway, f.set() is not
     * reached and the future carries the fault instead of completing.
     */
    @Override
    public void addDesktopsToGE(GlobalEntitlementId id, DesktopId[] desktops, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalEntitlementManager manager = new GlobalEntitlementManager(ctx);
            manager.addDesktopsToGE(id, desktops);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void removeDesktopsFromGE(GlobalEntitlementId id, DesktopId[] desktops, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalEntitlementManager manager = new GlobalEntitlementManager(ctx);
            manager.removeDesktopsFromGE(id, desktops);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    /**
     * Sets the manager's array as is, with no filtering in this layer.
     */
    @Override
    public void listCompatibleBackupGEs(GlobalEntitlementId id, Future<GlobalEntitlementInfo[]> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalEntitlementManager manager = new GlobalEntitlementManager(ctx);
            f.set(manager.listCompatibleBackupGEs(id));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
