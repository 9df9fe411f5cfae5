/*
 * Keeps the session snapshot lifetime and snapshot count read from global settings, and applies
 * them to the session cache object store. The values are loaded at construction and again whenever
 * a reconfigure notification names the common global properties DN. A failed load keeps the
 * previous pair. getObjectStore compares the store's settings with these fields on each fetch and
 * pushes them only when they differ, so a reload takes effect the next time a store is obtained.
 */
package com.solbevo.vdi.vlsi.server.users.session;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALContext;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DALObjectStoreFactory;
import com.solbevo.vdi.dal.DefaultDALContext;
import com.solbevo.vdi.dal.desktoptracker.DTCacheObjectStore;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.vlsi.server.infrastructure.GlobalSettingsEntityDefinition;

import java.util.Collection;

import net.propero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;

public class SessionSnapshotConfigRefresherDefinition extends DALEntityDefinition implements IReconfigureNotification {
    private static final Logger log = Logger.getLogger(SessionSnapshotConfigRefresherDefinition.class);
    private static final String TARGET = "Target";
    private static final String CATEGORY = "Category";
    private static final String PROPERTIES = "Properties";

    /**
     * Compared against the store's getSnapshotDurationMs. It stays 0 until the first successful
     * read.
     */
    private long snapshotDuration;

    /**
     * Held as a long although it is read from an Integer attribute. It stays 0 until the first
     * successful read.
     */
    private long numSnapshots;

    /**
     * Lowercased-dc form of the common global DN, matched case-insensitively in onReconfigure.
     */
    public static String getDnCommonGlobalProperties() {
        return LdapPartitionUtil.getInstance().getCommonGlobalDNWithDcInLowercase(true);
    }

    public SessionSnapshotConfigRefresherDefinition(DALObjectStoreFactory objectStoreFactory,
            Collection<AttrDefn<?>> attributeDefinitions) {
        super(objectStoreFactory, attributeDefinitions);
        // If this first read fails, both fields stay at their default of 0, which is also what the
        // fallback restores.
        readSnapshotConfigFromAdam();
    }

    private void readSnapshotConfigFromAdam() {
        // The previous values are saved so that a failure partway through can roll back both
        // fields and keep the pair consistent, for example when snapshotDuration has been set but
        // numSnapshots has not.
        long prevSnapshotDuration = this.snapshotDuration;
        long prevNumSnapshots = this.numSnapshots;
        boolean success = false;
        try (DefaultDALContext dalContext = DefaultDALContext.get()) {
            DALObjectStore globalConfig = GlobalSettingsEntityDefinition.SESSION_SNAPSHOT_LIFETIME_ENTITY.getObjectStore(dalContext);
            DALObjectStore.DALPartialObject po = globalConfig.get(null);

            this.snapshotDuration = (Long) po.get(GlobalSettingsEntityDefinition.SESSION_SNAPSHOT_LIFETIME);
            // The cast unboxes an Integer; any other type throws ClassCastException, which the
            // generic catch below handles.
            this.numSnapshots = (int) po.get(GlobalSettingsEntityDefinition.SESSION_NUMBER_OF_SNAPSHOTS);
            log.trace("Fetched session snapshot config from ADAM - refresh interval : {}, snapshots : {}",
                    this.snapshotDuration, this.numSnapshots);
            success = true;
        } catch (NumberFormatException nfe) {
            log.error("Could not fetch session snapshot configuration - {}", nfe.getMessage());
        } catch (Exception e) {
            log.error("Could not fetch session snapshot configuration - {}", e.getMessage());
            log.debug("Could not fetch session snapshot configuration, ", e);
        } finally {
            // success is set only after both fields are assigned, so any exception leads into this
            // restore.
            if (!success) {
                // Fallback to previous values
                this.snapshotDuration = prevSnapshotDuration;
                this.numSnapshots = prevNumSnapshots;
                log.debug(
                        "Falling back to previous values for session snapshot config - refresh interval : {}, number of snapshots : {}",
                        this.snapshotDuration, this.numSnapshots);
            }
        }
    }

    @Override
    public DALObjectStore getObjectStore(DALContext dalContext) {
        DTCacheObjectStore<VLSISession> sessionStore =
                (DTCacheObjectStore<VLSISession>) super.getObjectStore(dalContext);

        // Example: a store holding 3 snapshots while numSnapshots is 5 triggers an update. When
        // both values match, the store is returned untouched.
        if (sessionStore.getNumSnapshots() != this.numSnapshots
                || sessionStore.getSnapshotDurationMs() != this.snapshotDuration) {
            sessionStore.updateSessionSnapshotConfig(snapshotDuration, numSnapshots);
            log.trace("Updated session snapshot config - number of  snapshots : {}, refresh interval : {}",
                    this.numSnapshots, this.snapshotDuration);
        }
        return sessionStore;
    }

    @Override
    public void onReconfigure(String eventName, PropertyBag parameters) {
        // Missing keys default to empty strings, which fail both checks, so the notification is
        // ignored.
        String category = parameters.get(CATEGORY, "");
        if (!PROPERTIES.equalsIgnoreCase(category)) {
            return;
        }

        // The target is normalised before the case-insensitive comparison with the common global
        // DN.
        String target = Util.normaliseDN(parameters.get(TARGET, ""));

        if (getDnCommonGlobalProperties().equalsIgnoreCase(target)) {
            // This only reloads the fields; the store picks up the new values on its next
            // getObjectStore call.
            readSnapshotConfigFromAdam();
        }
    }
}
