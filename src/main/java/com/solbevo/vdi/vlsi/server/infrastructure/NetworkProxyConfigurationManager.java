/*
 * Serves reads and updates of the single proxy configuration record, checking the caller's admin
 * privilege first. The constructor binds a store from the entity definition to the caller's DAL
 * context. Every read turns the stored partial object into a NetworkProxyConfigurationDetail
 * through the shared detail util. An update reads the current record, applies the key/value
 * changes, writes and persists it, then logs an event. Any failure after the privilege check logs
 * a failure event and is rethrown.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.NetworkProxyConfiguration;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.ServerUtil;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.solbevo.vdi.vlsi.server.vdi.infrastructure.NetworkProxyConfigurationUtil;

public class NetworkProxyConfigurationManager {
    private ViewAPIContext ctx;
    private DALObjectStore store;
    /**
     * Static and shared by all instances, like the event logger below. Per-request state lives
     * only in ctx and store.
     */
    private static final NetworkProxyConfigurationUtil.NetworkProxyConfigurationDetailUtil UTIL = new NetworkProxyConfigurationUtil.NetworkProxyConfigurationDetailUtil();
    private static final ViewAPIEventLogger events = new ViewAPIEventLogger();

    public NetworkProxyConfigurationManager(ViewAPIContext ctx) {
        store = NetworkProxyConfigurationEntityDefinition.NETWORK_PROXY_CONFIGURATION_ENTITY.getObjectStore(ctx.getDALContext());
        this.ctx = ctx;
    }

    public NetworkProxyConfiguration.NetworkProxyConfigurationDetail get() {
        PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW, "Insufficient permission to get network proxy  configuration");
        // Passing null to store.get selects the one global record rather than a keyed entry.
        return get(store.get(null));
    }

    /**
     * Builds a fresh detail object on each call, so callers can change the result without touching
     * the partial object or other results.
     */
    private NetworkProxyConfiguration.NetworkProxyConfigurationDetail get(DALObjectStore.DALPartialObject po) {
        NetworkProxyConfiguration.NetworkProxyConfigurationDetail configuration = new NetworkProxyConfiguration.NetworkProxyConfigurationDetail();
        UTIL.read(configuration, NetworkProxyConfigurationEntityDefinition.NETWORK_PROXY_CONFIGURATION_ENTITY, po);
        return configuration;
    }

    public void update(MapEntry[] updates) {
        PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient permission to update network proxy configuration");
        // The privilege check sits outside the try, so a denied caller gets no update-failed
        // event.
        try {
            DALObjectStore.DALPartialObject po = store.get(null);
            // Both objects come from the same read. The first is kept unchanged as the
            // before-state, so the change event can compare old and new values.
            NetworkProxyConfiguration.NetworkProxyConfigurationDetail originalConfiguration = get(po);
            NetworkProxyConfiguration.NetworkProxyConfigurationDetail configuration = get(po);
            UTIL.update(configuration, Util.mapEntryArrayToMap(updates));
            // Copies the changed values back onto the partial object. Nothing is persisted until
            // po.write() is called.
            UTIL.write(configuration, NetworkProxyConfigurationEntityDefinition.NETWORK_PROXY_CONFIGURATION_ENTITY, po);
            po.write();
            // Sent only after po.write() returns, so a success event follows a completed write.
            events.createAndSendChanges(EventType.VLSI_NETWORK_PROXY_CONFIGURATION_UPDATED, ctx, (ServerUtil) UTIL, originalConfiguration, configuration);
        } catch (Exception e) {
            events.createAndSend(EventType.VLSI_NETWORK_PROXY_CONFIGURATION_UPDATE_FAILED, ctx, null);
            // Rethrows the same exception after logging, so the failure still reaches the caller.
            throw e;
        }
    }
}
