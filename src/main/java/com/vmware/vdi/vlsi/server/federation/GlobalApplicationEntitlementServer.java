/*
 * Exposes global application entitlement operations as a managed object whose methods report
 * through futures. Every method follows the same shape: fetch the current ViewAPIContext, build a
 * fresh GlobalApplicationEntitlementManager from it, delegate the work, and complete the future
 * with the result or with no value. Any Throwable, including runtime exceptions and errors from
 * the manager, is caught and handed to FaultUtil, so the failure is delivered through the future
 * instead of escaping the call. No state is kept between calls.
 */
package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalApplicationEntitlement;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class GlobalApplicationEntitlementServer extends ManagedObjectBase implements GlobalApplicationEntitlement {

    public GlobalApplicationEntitlementServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    /**
     * The manager is built per call from ViewAPIContext.get() rather than held in a field, so each
     * call uses whatever context is current when it runs.
     */
    @Override
    public void create(GlobalApplicationEntitlementBase baseData, Future<GlobalApplicationEntitlementId> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalApplicationEntitlementManager manager = new GlobalApplicationEntitlementManager(ctx);
            f.set(manager.create(baseData));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    /**
     * Void operations call f.set() only after the manager returns. If delete throws, set is
     * skipped and the future carries the fault instead.
     */
    @Override
    public void delete(GlobalApplicationEntitlementId geId, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalApplicationEntitlementManager manager = new GlobalApplicationEntitlementManager(ctx);
            manager.delete(geId);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void get(GlobalApplicationEntitlementId geId, Future<GlobalApplicationEntitlementInfo> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalApplicationEntitlementManager manager = new GlobalApplicationEntitlementManager(ctx);
            f.set(manager.get(geId));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void update(GlobalApplicationEntitlementId geId, MapEntry[] map, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalApplicationEntitlementManager manager = new GlobalApplicationEntitlementManager(ctx);
            manager.update(geId, map);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void addApplicationsToGAE(GlobalApplicationEntitlementId id, ApplicationId[] applications, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalApplicationEntitlementManager manager = new GlobalApplicationEntitlementManager(ctx);
            manager.addApplicationsToGAE(id, applications);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    /**
     * Sets whatever array the manager produces for the given entitlement; this class does not
     * filter or reorder it.
     */
    @Override
    public void listCompatibleBackupGAEs(
        GlobalApplicationEntitlementId id,
        Future<GlobalApplicationEntitlementInfo[]> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalApplicationEntitlementManager manager = new GlobalApplicationEntitlementManager(ctx);
            f.set(manager.listCompatibleBackupGAEs(id));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
