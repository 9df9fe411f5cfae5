package com.vmware.daas.cloneprep.vapisubsystem;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.ClassLoadingUtil;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.vcsubsystem.VcProfilingInfo;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Factory for VAPI subsystems.
 */
public class VapiSubsystemFactory {
    // Property for synchronization.
    private static final Object padLock = new Object();
    private static final Map<VimClientConfig, IVapiSubsystem> vapiSubsystemMap = new HashMap<>();

    // Property for Logging
    private static final CPLogger log = new CPLogger(VapiSubsystemFactory.class);

    // Singleton instance of vapi subsystem factory, lazily created with
    // double-checked locking; volatile so other threads see the fully
    // initialized instance.
    private static volatile VapiSubsystemFactory singleton;

    // Option to enable/disable profiling.
    private static VcProfilingInfo __ProfilingInfo;

    // Timeout for VC tasks.
    private static TimeSpan __VcTaskTimeout = (TimeSpan) ConfigManager.getProperty(NamedConfigKey.VC_TASK_TIMEOUT);

    /**
     * Initializes a new instance of the VapiSubsystemFactory class.
     *
     */
    public VapiSubsystemFactory() {
        // This constructor sets the static profiling info, which getVapiSubsystem asserts on, so a
        // factory must exist before subsystems are requested.
        Boolean enableProfiling = (Boolean) ConfigManager.getProperty(NamedConfigKey.CP_ENABLE_PROFILING);
        setProfilingInfo(new VcProfilingInfo(enableProfiling));
    }

    public static VapiSubsystemFactory getInstance() throws CPVapiException {
        if (singleton != null) {
            return singleton;
        } else {
            synchronized (padLock) {
                if (singleton == null) {
                    try {
                        // Created through ClassLoadingUtil; any failure is logged and rethrown as
                        // CPVapiException. The second null check stops two threads that both
                        // missed the fast path from each creating one.
                        singleton = (VapiSubsystemFactory) ClassLoadingUtil.createInstance(VapiSubsystemFactory.class);
                    } catch (Exception e) {
                        log.fatal("Failed to get VapiSubsystemFactory instance", e);
                        throw new CPVapiException(e);
                    }
                }
            }
        }
        return singleton;
    }

    public static VcProfilingInfo getProfilingInfo() {
        return __ProfilingInfo;
    }

    public static void setProfilingInfo(VcProfilingInfo value) {
        __ProfilingInfo = value;
    }

    public static TimeSpan getVcTaskTimeout() {
        return __VcTaskTimeout;
    }

    public static void setVcTaskTimeout(TimeSpan value) {
        __VcTaskTimeout = value;
    }

    /**
     * Gets all vapi subsystems that have been instantiated.
     *
     * @return A collection of all vapi subsystems.
     */
    public static Collection<IVapiSubsystem> getAllVapiSubsystems() {
        synchronized (padLock) {
            // The copy is read-only and may list one subsystem several times when several configs
            // share it.
            return Collections.<IVapiSubsystem>unmodifiableCollection(new ArrayList<>(vapiSubsystemMap.values()));
        }
    }

    public static void unregisterVapiClient(VimClientConfig vimClientConfig) {
        synchronized (padLock) {
            unregisterVapiClientNoLock(vimClientConfig);
        }
    }

    public static void shutdown() {
        synchronized (padLock) {
            // Iterate over a copy, since unregistering removes entries from the map.
            for (VimClientConfig key : new ArrayList<>(vapiSubsystemMap.keySet())) {
                try {
                    // An error shutting down one subsystem is logged and does not stop the rest;
                    // clear() still empties the map afterwards.
                    unregisterVapiClientNoLock(key);
                } catch (Exception ex) {
                    log.warn("Unable to shutdown VAPI subsystem: " + vapiSubsystemMap.get(key) + ". Error: "
                            + ex.getMessage());

                    if (log.isDebugEnabled()) {
                        log.debug("Unable to shutdown VAPI subsystem: " + vapiSubsystemMap.get(key), ex);
                    }
                }
            }

            vapiSubsystemMap.clear();
        }
    }

    private static void unregisterVapiClientNoLock(VimClientConfig vimClientConfig) {
        Assert.that(StringUtils.isNotEmpty(vimClientConfig.getId()), "VC client Id is null.");

        if (vapiSubsystemMap.containsKey(vimClientConfig)) {
            // Only shut the subsystem down when no other config shares it.
            Set<VimClientConfig> matchingKeys = vapiSubsystemMap.entrySet().stream().map(me -> me.getKey())
                    .filter(vimClientConfig::canVcConnectionBeShared).collect(Collectors.toSet());
            // Only shuts down when exactly one registered key matches. For example, if A and B
            // share one subsystem, unregistering A leaves it open for B and removes only A's
            // entry.
            if (matchingKeys.size() == 1) {
                vapiSubsystemMap.get(vimClientConfig).shutdown();
            }

            // The entry is removed whether or not the subsystem was shut down.
            vapiSubsystemMap.remove(vimClientConfig);
        }
    }

    /**
     * Gets the VAPI subsystem for the given vCenter client configuration.
     *
     * @param vimClientConfig
     *            vCenter client configuration
     * @return VAPI subsystem
     * @throws CPVapiException
     *             if the subsystem cannot be created
     */
    public IVapiSubsystem getVapiSubsystem(VimClientConfig vimClientConfig) throws CPVapiException {
        Assert.notNull(getProfilingInfo(), "Profiling element should be set before using VAPI subsystem.");
        synchronized (padLock) {
            return getVapiSubsystemNoLock(vimClientConfig);
        }
    }

    private IVapiSubsystem getVapiSubsystemNoLock(VimClientConfig vimClientConfig) throws CPVapiException {
        // The connection fields are validated before any lookup, so an incomplete config is never
        // registered.
        Assert.that(StringUtils.isNotEmpty(vimClientConfig.getServiceUrl()), "VC service URL is null.");
        Assert.that(StringUtils.isNotEmpty(vimClientConfig.getUsername()), "Username is null or empty.");
        Assert.that(StringUtils.isNotEmpty(vimClientConfig.getEncryptedPassword()), "EncryptedPassword is null or empty.");

        // Create or reuse a VAPI subsystem for this configuration.
        if (!vapiSubsystemMap.containsKey(vimClientConfig)) {
            // Check if an active VAPI subsystem has already been created
            // whose VC connection can be shared with the given config, so
            // that we don't create multiple instances for the same VC.
            Optional<IVapiSubsystem> existing = vapiSubsystemMap.entrySet().stream()
                    .filter(me -> vimClientConfig.canVcConnectionBeShared(me.getKey())).map(me -> me.getValue())
                    .findFirst();
            // Reuses the subsystem of any registered config whose connection can be shared.
            // Registering it under the new key lets a later unregister count the sharers.
            if (existing.isPresent()) {
                IVapiSubsystem existingVapiSubsystem = existing.get();
                vapiSubsystemMap.put(vimClientConfig, existingVapiSubsystem);
            } else {
                // This may throw CPVapiException, in which case nothing is added to the map.
                IVapiSubsystem vapiSubsystem = new VapiSubsystem(vimClientConfig);
                vapiSubsystemMap.put(vimClientConfig, vapiSubsystem);
            }
        }
        Assert.that(vapiSubsystemMap.containsKey(vimClientConfig));
        IVapiSubsystem vapiSubsystem = vapiSubsystemMap.get(vimClientConfig);
        return vapiSubsystem;
    }
}
