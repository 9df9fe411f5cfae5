// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.registry;

import com.vmware.vdi.provider.api.InMemoryProviderClient;
import com.vmware.vdi.provider.api.ProviderClient;
import com.vmware.vdi.provider.api.config.ProviderSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one client per settings id. A new client is connected to the in-memory stand-in of the
 * cloud provider; a closed client leaves the registry.
 */
public final class ProviderRegistry {
   private static final ProviderRegistry INSTANCE = new ProviderRegistry();

   private final Map<String, ProviderClient> clients = new ConcurrentHashMap<>();

   private ProviderRegistry() {
   }

   public static ProviderRegistry getInstance() {
      return INSTANCE;
   }

   public ProviderClient getClient(String id) {
      return id == null ? null : clients.get(id);
   }

   public ProviderClient getOrCreateClient(ProviderSettings settings) {
      return clients.computeIfAbsent(settings.getId(),
            id -> new InMemoryProviderClient(settings, () -> clients.remove(id)));
   }
}
