package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.util.TimeoutMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This class holds context for one ApplicationInfo provider. This is
 * used to track hash values for icons when displayName<->icon hashes
 * are queried during multiple updates from the provider.
 */
public class ApplicationIconHashContext {
    /**
     * Key under which each session keeps its farm-to-hashes map.
     */
    private static final ViewAPIContext.Key<TimeoutMap<EntityIdX, Map<String,List<String>>>> VIEW_API_CTX_ICON_HASH_KEY =
            new ViewAPIContext.Key<>();
    /**
     * Timeout passed to TimeoutMap.create. After it, stored hashes no longer come back and lookups
     * get an empty list.
     */
    private static final int ICON_HASH_MAP_TIMEOUT = 5;
    /**
     * Builds the map the first time a session asks for it without one.
     */
    private static final ViewAPIContext.Factory<TimeoutMap<EntityIdX, Map<String,List<String>>>>
            APPLICATION_ICONHASH_CONTEXT_FACTORY =
                new ViewAPIContext.Factory<TimeoutMap<EntityIdX, Map<String,List<String>>>>() {
                    @Override
                    public TimeoutMap<EntityIdX, Map<String, List<String>>> create() {
                        return  TimeoutMap.create(ICON_HASH_MAP_TIMEOUT, true);
                    }
                };

    private final ViewAPIContext context;

    public ApplicationIconHashContext(ViewAPIContext context) {
        this.context = context;
    }
    /**
     * Remember icon hashes for a serverGroup. ServerGroup is identified by its EntityIdX
     */
    public void addIconHashes(EntityIdX farmId, Map<String,List<String>> iconHashes) {
        TimeoutMap<EntityIdX,Map<String,List<String>>> iconHashMap = getIconHashContext();
        // Replaces any hashes already held for this farm rather than merging with them.
        iconHashMap.put(farmId, iconHashes);
    }
    /**
     * Look up the list of icon hashes for the given serverGroup/farm id
     * and applicationExePath.
     */
    public List<String> getIconHashes(EntityIdX serverGroupId,
            String applicationExePath) {
        // Returns an empty list, never null, when the farm has nothing stored or has timed out, or
        // when the path is absent. Otherwise it returns the stored list itself.
        TimeoutMap<EntityIdX,Map<String,List<String>>> iconHashMap = getIconHashContext();
        Map<String, List<String>> iconHashes = iconHashMap.get(serverGroupId);
        if(iconHashes != null) {
            List<String> icons = iconHashes.get(applicationExePath);
            if (icons != null) {
                return icons;
            }
        }
        return Collections.emptyList();
    }

    /**
     * This returns a map of EntityIdX(serverGroup id) to hash-id sets stored inside the ViewAPIContext
     */
    @SuppressWarnings("unchecked")
    private TimeoutMap<EntityIdX,Map<String,List<String>>> getIconHashContext() {
        // The cast holds because only this class's factory creates values under this key.
        return (TimeoutMap<EntityIdX, Map<String,List<String>>>)
                context.getSessionObject(
                        VIEW_API_CTX_ICON_HASH_KEY,
                        APPLICATION_ICONHASH_CONTEXT_FACTORY);
    }
}
