/*
 * Exposes global application entitlement operations as a managed object whose methods report
 * results through a Future instead of a return value. Every method follows one pattern. It takes
 * the current ViewAPIContext, builds a fresh GlobalApplicationEntitlementManager on it, and
 * delegates the work. It then completes the future with the result or, for void operations, with
 * no value. Any Throwable is caught and passed to FaultUtil, so the future is completed with a
 * fault instead of the exception escaping. No state is kept between calls beyond the managed
 * object ID and server given to the base class.
 */
package com.solbevo.vdi.vlsi.server.federation;

import com.solbevo.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.federation.GlobalApplicationEntitlement;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class GlobalApplicationEntitlementServer extends ManagedObjectBase implements GlobalApplicationEntitlement
{
    public GlobalApplicationEntitlementServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    @Override
    public void create(GlobalApplicationEntitlementBase baseData,
        Future<GlobalApplicationEntitlementId> f) {
        
        try {
            // The context is looked up on every call, so each request's manager works with that
            // request's context and no manager is shared between calls.
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalApplicationEntitlementManager manager = new GlobalApplicationEntitlementManager(ctx);
            f.set(manager.create(baseData));
        }
        catch (Throwable t) {
            // Because Throwable is caught, even a failure while getting the context or building
            // the manager completes the future with a fault.
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void delete(GlobalApplicationEntitlementId geId, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalApplicationEntitlementManager manager = new GlobalApplicationEntitlementManager(ctx);
            manager.delete(geId);
            // f.set() is reached only after delete returns normally, so a failed delete never
            // reports success.
            f.set();
        }
        catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void get(GlobalApplicationEntitlementId geId,
        Future<GlobalApplicationEntitlementInfo> f) {
        
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalApplicationEntitlementManager manager = new GlobalApplicationEntitlementManager(ctx);
            // The info returned by the manager goes straight into the future; a lookup failure
            // takes the catch path instead.
            f.set(manager.get(geId));
        }
        catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void update(GlobalApplicationEntitlementId geId, MapEntry[] map, 
        Future<Void> f) {

        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalApplicationEntitlementManager manager = new GlobalApplicationEntitlementManager(ctx);
            // Each MapEntry in the array is handed unchanged to the manager, which applies the
            // update.
            manager.update(geId, map);
            f.set();
        }
        catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void addApplicationsToGAE(GlobalApplicationEntitlementId id,
        ApplicationId[] applications, Future<Void> f) {

        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalApplicationEntitlementManager manager = new GlobalApplicationEntitlementManager(ctx);
            // The whole application array goes to the manager in one call, and the future is
            // completed only once that call returns.
            manager.addApplicationsToGAE(id, applications);
            f.set();
        }
        catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void listCompatibleBackupGAEs(GlobalApplicationEntitlementId id,
        Future<GlobalApplicationEntitlementInfo[]> f) {

        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalApplicationEntitlementManager manager = new GlobalApplicationEntitlementManager(ctx);
            // The array of compatible entitlements from the manager becomes the future's value as
            // it is.
            f.set(manager.listCompatibleBackupGAEs(id));
        }
        catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

}
