/*
 * Exposes global entitlement operations, including summary views and changes to desktop
 * membership, as a managed object whose methods deliver results through a Future. Each method
 * takes the ViewAPIContext for the current call, builds a new GlobalEntitlementManager on it, and
 * delegates. It then sets the future with the result or, for void operations, with no value once
 * the call returns. Any Throwable is caught and handed to FaultUtil, so callers see completion
 * through the future rather than a thrown exception. The class holds no state of its own beyond
 * what its constructor passes to ManagedObjectBase.
 */
package com.solbevo.vdi.vlsi.server.federation;

import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.federation.GlobalEntitlement;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class GlobalEntitlementServer extends ManagedObjectBase implements GlobalEntitlement
{
    public GlobalEntitlementServer(String moId, AdapterServer server) {
        super(moId, server);
    }


    @Override
    public void create(GlobalEntitlementBase baseData, Future<GlobalEntitlementId> f) {
        try {
            // A new context and manager are obtained for each call, so nothing from one request
            // carries into the next.
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalEntitlementManager manager = new GlobalEntitlementManager(ctx);
            f.set(manager.create(baseData));
        }
        catch (Throwable t) {
            // Catching Throwable covers runtime errors as well as faults, so the future is
            // completed on every path out of the try block.
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void delete(GlobalEntitlementId geId, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalEntitlementManager manager = new GlobalEntitlementManager(ctx);
            manager.delete(geId);
            // The future is completed only after delete returns; any failure skips f.set() and
            // goes to the catch block.
            f.set();
        }
        catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void get(GlobalEntitlementId geId, Future<GlobalEntitlementInfo> f)
    {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalEntitlementManager manager = new GlobalEntitlementManager(ctx);
            // The manager's result is the future's value; a failed lookup reaches the caller as a
            // fault instead.
            f.set(manager.get(geId));
        }
        catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void update(GlobalEntitlementId geId, MapEntry[] map, Future<Void> f)
    {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalEntitlementManager manager = new GlobalEntitlementManager(ctx);
            manager.update(geId, map);
            // The map entries pass to the manager unchanged; the future is set only after the
            // update call returns.
            f.set();
        }
        catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void getSummaryView(GlobalEntitlementId geId, Future<GlobalEntitlementSummaryView> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalEntitlementManager manager = new GlobalEntitlementManager(ctx);
            // A single summary view for one ID is returned through the future.
            f.set(manager.getSummaryView(geId));
        }
        catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void getSummaryViews(GlobalEntitlementId[] geIds,
        Future<GlobalEntitlementSummaryView[]> f) {

        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalEntitlementManager manager = new GlobalEntitlementManager(ctx);
            // The whole ID array goes to the manager in one call, and its array result is set as
            // the future's value.
            f.set(manager.getSummaryViews(geIds));
        }
        catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void addDesktopsToGE(GlobalEntitlementId id, DesktopId[] desktops, Future<Void> f) {

        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalEntitlementManager manager = new GlobalEntitlementManager(ctx);
            manager.addDesktopsToGE(id, desktops);
            // All desktops are passed to the manager together, and the future is completed only
            // after that call returns.
            f.set();
        }
        catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void removeDesktopsFromGE(GlobalEntitlementId id, DesktopId[] desktops,
        Future<Void> f) {

        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalEntitlementManager manager = new GlobalEntitlementManager(ctx);
            manager.removeDesktopsFromGE(id, desktops);
            // Removal follows the same pattern as addDesktopsToGE: one manager call for the whole
            // array, then f.set().
            f.set();
        }
        catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void listCompatibleBackupGEs(GlobalEntitlementId id,
        Future<GlobalEntitlementInfo[]> f) {

        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalEntitlementManager manager = new GlobalEntitlementManager(ctx);
            // The array of compatible backup entitlements is set into the future as the manager
            // returns it.
            f.set(manager.listCompatibleBackupGEs(id));
        }
        catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
