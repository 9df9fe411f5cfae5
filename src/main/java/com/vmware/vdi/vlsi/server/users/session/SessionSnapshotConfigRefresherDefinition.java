/*
 * Keeps a cached pair of session snapshot settings, lifetime and count, read from the global
 * settings store, and pushes them into the DTCacheObjectStore whenever that store is handed out.
 * The pair is read once at construction and read again when a reconfigure notification for the
 * common global properties entry arrives. A failed read logs the error and restores the previous
 * pair, so the cache only ever holds the last complete successful read. New values reach the store
 * lazily, on the next getObjectStore call, not at notification time.
 */
package com.vmware.vdi.vlsi.server.users.session;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStoreFactory;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.desktoptracker.DTCacheObjectStore;
import com.vmware.vdi.ldapcontextpool.Util;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.mfwj.PropertyBag;
import com.vmware.vdi.vlsi.server.infrastructure.GlobalSettingsEntityDefinition;

import java.util.Collection;

import net.propero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;

/**
 *
 * Responsible for making sure the session snapshot configuration getting pushed to
 * DTCacheObjectStore is fresh.
 *
 */
public class SessionSnapshotConfigRefresherDefinition extends DALEntityDefinition implements IReconfigureNotification {

   private static final Logger log = Logger.getLogger(SessionSnapshotConfigRefresherDefinition.class);

   public static final String DN_COMMON_GLOBAL_PROPERTIES = Util
            .normaliseDN("cn=common,ou=global,ou=properties,dc=vdi,dc=vmware,dc=int");
   private static final String TARGET = "Target";
   private static final String CATEGORY = "Category";
   private static final String PROPERTIES = "Properties";

   /**
    * Both values are 0 until the first successful read; the count is stored widened to long so it
    * compares directly with the store's value.
    */
   private long snapshotDuration;
   private long numSnapshots;

   public SessionSnapshotConfigRefresherDefinition(DALObjectStoreFactory storeFactory,
            Collection<AttrDefn<?>> attrDefn) {
      super(storeFactory, attrDefn);
      // Reading in the constructor means the first getObjectStore already has configured values to
      // compare against.
      readSnapshotConfigFromAdam();
   }

   /**
    * Fetches the session snapshot configuration from ADAM.
    */
   private void readSnapshotConfigFromAdam() {
      // The previous pair is kept so a read that fails partway can be undone in the finally block.
      long prevSnapshotDuration = snapshotDuration;
      long prevNumSnapshots = numSnapshots;
      boolean success = false;
      try (DefaultDALContext dalContext = DefaultDALContext.get()) {
         DALObjectStore globalConfig = GlobalSettingsEntityDefinition.SESSION_SNAPSHOT_LIFETIME_ENTITY.getObjectStore(dalContext);
         DALObjectStore.DALPartialObject po = globalConfig.get(null);
         snapshotDuration = (Long) po.get(GlobalSettingsEntityDefinition.SESSION_SNAPSHOT_LIFETIME);
         // If the lifetime was already assigned but this cast fails, the catch and finally still
         // restore both fields, so the two values never come from different reads.
         numSnapshots = (Integer) po.get(GlobalSettingsEntityDefinition.SESSION_NUMBER_OF_SNAPSHOTS);
         log.trace("Fetched session snapshot config from ADAM - refresh interval : {}, snapshots : {}", snapshotDuration, numSnapshots);
         success = true;
         globalConfig = null;
      } catch (NumberFormatException nfe) {
         log.error("Could not fetch session snapshot configuration - {}", nfe.getMessage());
         return;
      } catch (Exception e) {
         log.error("Could not fetch session snapshot configuration - {}", e.getMessage());
         log.debug("Could not fetch session snapshot configuration, ", e);
         return;
      } finally {
         // The finally block runs after the returns in the catch blocks too; success is only true
         // once both fields were assigned.
         if (!success) {
            snapshotDuration = prevSnapshotDuration;
            numSnapshots = prevNumSnapshots;
            log.debug("Falling back to previous values for session snapshot config - refresh interval : {}, number of snapshots : {}",
                     snapshotDuration, numSnapshots);
         }
      }
   }

   /**
    * Pushes the cached settings only when either differs from the store's current pair, e.g.
    * cached count 5 against a store holding 3 triggers one update, and an equal pair skips it.
    */
   @Override
   public DALObjectStore getObjectStore(DALContext context) {
      DTCacheObjectStore<VLSISession> sessionStore =
               (DTCacheObjectStore<VLSISession>) super.getObjectStore(context);

      // check whether the snapshot configuration being pushed to the object store is different from
      // the one fetched from ADAM.
      if (sessionStore.getNumSnapshots() != numSnapshots
               || sessionStore.getSnapshotDurationMs() != snapshotDuration) {
         // update the session snapshot configuration in the object store
         sessionStore.updateSessionSnapshotConfig(snapshotDuration, numSnapshots);
         log.trace("Updated session snapshot config - number of  snapshots : {}, refresh interval : {}",
                  numSnapshots, snapshotDuration);
      }
      return sessionStore;
   }

   @Override
   public void onReconfigure(String eventName, PropertyBag parameters) {
      // A missing category defaults to the empty string, which never matches, so the event is
      // ignored.
      final String category = parameters.get(CATEGORY, "");

      if (!PROPERTIES.equalsIgnoreCase(category)) {
         return;
      }

      // Both the event target and the constant are normalised and compared ignoring case, so
      // differences in DN spelling or case still match the common global properties entry.
      final String target = Util.normaliseDN(parameters.get(TARGET, ""));
      if (DN_COMMON_GLOBAL_PROPERTIES.equalsIgnoreCase(target)) {
         readSnapshotConfigFromAdam();
      }
   }

}
