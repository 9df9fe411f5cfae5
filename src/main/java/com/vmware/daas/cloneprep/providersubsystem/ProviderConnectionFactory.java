/*
 * Caches one provider connection per connection configuration behind a lazily created singleton. A
 * ProviderConnectionConfig is built from each incoming spec and used as the map key, so specs that
 * produce equal configs share one IProviderConnection. Every read and write of the shared map
 * happens under the single static lock. Creating a new connection also starts the
 * CallbackTimeoutHandler. Unregistering shuts one connection down and drops it, while shutdown
 * closes all of them, empties the map and stops that handler.
 */
package com.vmware.daas.cloneprep.providersubsystem;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.ClassLoadingUtil;
import com.vmware.daas.cloneprep.model.cpe.ProviderConfig.ProviderConnectionSpec;

import java.util.HashMap;
import java.util.Map;

public class ProviderConnectionFactory {
    private static volatile ProviderConnectionFactory singleton = null;
    
    private static final CPLogger log = new CPLogger(ProviderConnectionFactory.class);

    /**
     * A plain HashMap is not thread-safe, which is why every method reaches it only inside
     * synchronized (lock).
     */
    protected static final Map<ProviderConnectionConfig, IProviderConnection> providerConnMap = new HashMap<ProviderConnectionConfig, IProviderConnection>();

    private static final Object lock = new Object();

    /**
     * Double-checked creation: the unsynchronized fast path relies on the volatile field, and the
     * second check under the lock stops two racing threads from each building an instance. If
     * creation fails, singleton stays null, so a later call tries again.
     */
    public static ProviderConnectionFactory getInstance() throws CPException {
        if (singleton != null) {
            return singleton;
        }

        synchronized (lock) {
            if (singleton == null) {
                try {
                    singleton = (ProviderConnectionFactory) ClassLoadingUtil.createInstance(ProviderConnectionFactory.class);
                } catch (Exception e) {
                    log.fatal("Failed to create singleton instance for ProviderConnectionFactory", e);
                    throw new CPException(e);
                }
            }
        }

        return singleton;
    }

    public IProviderConnection createProviderConnection(ProviderConnectionSpec connSpec)
            throws CPException {
        final ProviderConnectionConfig connConfig = new ProviderConnectionConfig(connSpec);

        // Holding the lock across the containsKey, put and get keeps check-then-create atomic, so
        // concurrent callers with equal specs receive the same instance.
        synchronized (lock) {
            if (!providerConnMap.containsKey(connConfig)) {
                IProviderConnection iProviderConnection = new ProviderConnection(connSpec);
                providerConnMap.put(connConfig, iProviderConnection);
                log.debug("Created new provider connection for {}", connSpec.providerConnId.urlEndPoint);
                // Invoked only when a connection is newly created and cached, not when an existing
                // one is returned.
                CallbackTimeoutHandler.getInstance().start();
            } else {
                log.debug("Returning existing provider connection for {}", connSpec.providerConnId.urlEndPoint);
            }

            return providerConnMap.get(connConfig);
        }
    }

    /**
     * Only looks up and never creates; it returns null when no connection exists for an equal
     * config.
     */
    public IProviderConnection getProviderConnection(ProviderConnectionSpec connSpec)
            throws CPException {
        final ProviderConnectionConfig connConfig = new ProviderConnectionConfig(connSpec);

        synchronized (lock) {
            return providerConnMap.get(connConfig);
        }
    }

    public static void unregisterProvider(ProviderConnectionSpec providerConnSpec) {
        final ProviderConnectionConfig provConnConfig = new ProviderConnectionConfig(providerConnSpec);
        synchronized (lock) {
            // Shutdown runs before removal while the connection is still in the map; if shutdown
            // throws, the remove is skipped and the entry stays.
            unregisterProviderNoLock(providerConnSpec);
            providerConnMap.remove(provConnConfig);
        }
    }
    
    /**
     * The caller must already hold the lock. Nothing is removed here, which lets shutdown() call
     * it while iterating over the key set.
     */
    private static void unregisterProviderNoLock(ProviderConnectionSpec providerConnSpec) {
        final ProviderConnectionConfig provConnConfig = new ProviderConnectionConfig(providerConnSpec);
        if (providerConnMap.containsKey(provConnConfig)) {
            providerConnMap.get(provConnConfig).shutdown();
        }
    }
    
    public static void shutdown() {
        synchronized (lock) {
            for (ProviderConnectionConfig key : providerConnMap.keySet()) {
                try {
                    // A failure on one connection is logged and the loop moves on to the rest. The
                    // map is cleared only after the loop, so it is never modified during
                    // iteration.
                    unregisterProviderNoLock(key.getProviderConnectionSpec());
                } catch (Exception ex) {
                    log.warn("Unable to shutdown ProviderConnection {}. Error: {} ",
                            key.getProviderConnectionSpec().providerConnId, ex.getMessage());
                }
            }
            providerConnMap.clear();
            CallbackTimeoutHandler.getInstance().stop();
        }
    }
}
