/*
 * Exposes global, feature and environment settings, pre-logon settings and gateway certificate
 * operations as a managed object. Most methods build a GlobalSettingsManager from the
 * ViewAPIContext and pass its result, or plain completion, to the future. getPreLogonSettings
 * instead opens the default VDIContext and builds the manager from it, so it does not use the
 * caller's API context. Each method sends any Throwable to the future through FaultUtil.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.GlobalSettings;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class GlobalSettingsServer extends ManagedObjectBase implements GlobalSettings {
    public GlobalSettingsServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    @Override
    public void get(Future<GlobalSettingsInfo> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalSettingsManager manager = new GlobalSettingsManager(ctx);
            future.set(manager.get());
        } catch (Throwable throwable) {
            FaultUtil.setExceptionInFuture(future, throwable);
        }
    }

    @Override
    public void update(MapEntry[] changes, Future<Void> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalSettingsManager manager = new GlobalSettingsManager(ctx);
            // The change entries are passed to the manager as given.
            manager.update(changes);
            future.set();
        } catch (Throwable throwable) {
            FaultUtil.setExceptionInFuture(future, throwable);
        }
    }

    @Override
    public void getPreLogonSettings( Future<PreLogonSettings> future) {
        // The default context is opened with try-with-resources and closed when the call ends,
        // whether the settings were read or an error occurred; a failure to open it is also caught
        // below.
        try (VDIContext vdiContext = VDIContext.getDefaultContext() ) {
            GlobalSettingsManager manager = new GlobalSettingsManager(vdiContext);
            future.set(manager.getPreLogonSettings());
        } catch (Throwable throwable) {
            FaultUtil.setExceptionInFuture(future, throwable);
        }
    }

    @Override
    public void getFeatureSettings(Future<FeatureSettings> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalSettingsManager manager = new GlobalSettingsManager(ctx);
            // Same pattern as get: the future is set only if the manager returns a value without
            // throwing.
            future.set(manager.getFeatureSettings());
        } catch (Throwable throwable) {
            FaultUtil.setExceptionInFuture(future, throwable);
        }
    }

    @Override
    public void getEnvironmentSettings( Future<EnvironmentSettings> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalSettingsManager manager = new GlobalSettingsManager(ctx);
            future.set(manager.getEnvironmentSettings());
        } catch (Throwable throwable) {
            FaultUtil.setExceptionInFuture(future, throwable);
        }
    }

    @Override
    public void addGatewayCertificate(GatewayCertificateSpec spec , Future<Void> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalSettingsManager manager = new GlobalSettingsManager(ctx);
            // Completes with no value once the certificate has been added.
            manager.addGatewayCertificate(spec);
            future.set();
        } catch (Throwable throwable) {
            FaultUtil.setExceptionInFuture(future, throwable);
        }
    }

    @Override
    public void deleteGatewayCertificate(String certificateName, Future<Void> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalSettingsManager manager = new GlobalSettingsManager(ctx);
            // Removes by certificate name; the future is set only if the manager returns without
            // throwing.
            manager.deleteGatewayCertificate(certificateName);
            future.set();
        } catch (Throwable throwable) {
            FaultUtil.setExceptionInFuture(future, throwable);
        }
    }

    @Override
    public void listGatewayCertificates(Future<GatewayCertificateInfo[]> future ) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GlobalSettingsManager manager = new GlobalSettingsManager(ctx);
            // The array returned by listGatewayCertificate is set on the future directly as the
            // result.
            future.set(manager.listGatewayCertificate());
        } catch (Throwable throwable) {
            FaultUtil.setExceptionInFuture(future, throwable);
        }
    }
}
