/*
 * Caches icon hashes in the caller's ViewAPIContext session. For each server group or farm id it
 * holds a map from an application executable path to a list of hashes. The whole cache is one
 * TimeoutMap, which getIconHashContext fetches through getSessionObject using a private key and a
 * factory. addIconHashes puts the map for an id under that id, and getIconHashes looks it up in
 * two levels.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.EntityIdX;
import com.solbevo.vdi.vlsi.server.util.TimeoutMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Application Icon hash context used to store icon hashes in the session.
 *
 * Icon hash map is used to keep a map from application executable path to icon hashes,
 * keyed by server group id. Entries expire after a timeout.
 */
public class ApplicationIconHashContext
{
   private static final ViewAPIContext.Key<TimeoutMap<EntityIdX, Map<String, List<String>>>> VIEW_API_CTX_ICON_HASH_KEY =
         new ViewAPIContext.Key<TimeoutMap<EntityIdX, Map<String, List<String>>>>();

   /**
    * Passed to TimeoutMap.create with true; the time unit is set inside TimeoutMap.
    */
   private static final int ICON_HASH_MAP_TIMEOUT = 5;

   private static final ViewAPIContext.Factory<TimeoutMap<EntityIdX, Map<String, List<String>>>> APPLICATION_ICONHASH_CONTEXT_FACTORY =
         new ViewAPIContext.Factory<TimeoutMap<EntityIdX, Map<String, List<String>>>>() {
            // The factory passed to getSessionObject with the key to supply this session's map.
            @Override
            public TimeoutMap<EntityIdX, Map<String, List<String>>> create()
            {
               return TimeoutMap.<EntityIdX, Map<String, List<String>>> create(
                     ICON_HASH_MAP_TIMEOUT, true);
            }
         };

   private final ViewAPIContext context;

   public ApplicationIconHashContext(ViewAPIContext context)
   {
      super();
      this.context = context;
   }

   public void addIconHashes(EntityIdX farmId, Map<String, List<String>> iconHashes)
   {
      final TimeoutMap<EntityIdX, Map<String, List<String>>> iconHashMap = getIconHashContext();

      // Replaces any map stored earlier for the same id; there is no merging.
      iconHashMap.put(farmId, iconHashes);
   }

   /**
    * Returns an empty list when either the group id or the path has no entry, so callers never get
    * null.
    */
   public List<String> getIconHashes(EntityIdX serverGroupId, String applicationExePath)
   {
      final TimeoutMap<EntityIdX, Map<String, List<String>>> iconHashMap = getIconHashContext();

      final Map<String, List<String>> iconHashes = iconHashMap.get(serverGroupId);
      if (iconHashes != null)
      {
         final List<String> icons = iconHashes.get(applicationExePath);
         if (icons != null)
         {
            return icons;
         }
      }
      // Collections.emptyList is immutable, so callers must not add to the result.
      return Collections.emptyList();
   }

   private TimeoutMap<EntityIdX, Map<String, List<String>>> getIconHashContext()
   {
      return context.getSessionObject(
            VIEW_API_CTX_ICON_HASH_KEY, APPLICATION_ICONHASH_CONTEXT_FACTORY);
   }
}
