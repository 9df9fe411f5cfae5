package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.ClassLoadingUtil;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * VC Factory class.
 * A Singleton class
 */
public class VcConnectionFactory {

   /**
    * The singleton instance of this class.
    */
   private static volatile VcConnectionFactory singleton = null;

   /**
    * The object to lock and protect the data.
    */
   private static final Object padLock = new Object();

   /**
    * Map of VimClientConfig to IVcConnection.
    */
   protected static final Map<VimClientConfig, IVcConnection> vcConnMap =
         new HashMap<VimClientConfig, IVcConnection>();

   /**
    * Logger
    */
   private static final CPLogger log = new CPLogger(VcConnectionFactory.class);

   /**
    * Each construction overwrites the shared static profiling info and collector timeouts.
    * getInstance must therefore have run before getVcConnection, whose first check needs profiling
    * info to be set.
    */
   public VcConnectionFactory() {
      final Boolean enableProfiling = (Boolean) ConfigManager
            .getProperty(NamedConfigKey.CP_ENABLE_PROFILING);
      VcConnectionFactory.setProfilingInfo(new VcProfilingInfo(
            enableProfiling));

      // Set the time spans for all in one place
      VcConnectionFactory.setPropertyCollectorTimeout(TimeSpan.fromSeconds(60));
      VcConnectionFactory.setPropertyCollectorMaxWaitSeconds(TimeSpan.fromSeconds(1));
   }

   /**
    * The instance of this class.
    *
    * @return VcConnectionFactory instance.
    * @throws CPException
    */
   public static VcConnectionFactory getInstance() throws CPException {
      // Don't lock unnecessarily for better performance
      VcConnectionFactory tmp = singleton;
      // Unlocked fast path: singleton is volatile, so a non-null read here sees a fully
      // constructed instance. The local copy avoids a second volatile read.
      if (tmp != null) {
         return tmp;
      }
      synchronized (padLock) {
         // Checked again under the lock because another thread may have created the instance
         // between the fast-path read and taking padLock.
         if (singleton == null) {
            try {
               singleton = (VcConnectionFactory) ClassLoadingUtil.createInstance(VcConnectionFactory.class);
            } catch (Exception e) {
               log.fatal("Failed to get VcConnectionFactory instance", e);
               throw new CPException(e);
            }
         }
         tmp = singleton;
      }
      return tmp;
   }



   /**
    * Get a IVcConnection instance for the VimClientConfig instance.
    *
    * @param vimClientConfig
    *           - The data to identify an entry in the table
    * @return an instance of IVcConnection representing connection object
    * @throws CPException
    */
   public IVcConnection getVcConnection(VimClientConfig vimClientConfig) throws CPException {
      // Fails fast when no factory instance has been constructed yet.
      Assert.notNull(getProfilingInfo(), "Profiling element should be set before using VC subsystem.");

      IVcConnection conn;
      synchronized (padLock) {
         // Contract: VcClient should always have an Id.
         Assert.that(StringUtils.isNotEmpty(vimClientConfig.getId()),
               "vimClientConfig Id is null.");

         // There is one connection per distinct config, keyed by equals and hashCode. A repeat
         // call with an equal config returns the cached connection instead of creating another.
         if (!vcConnMap.containsKey(vimClientConfig)) {
            VcConnection newConn = new VcConnection(vimClientConfig);

            vcConnMap.put(vimClientConfig, newConn);
         }
         conn = vcConnMap.get(vimClientConfig);
      }
      return conn;
   }

   /**
    * Get all the IVcConnection instance for the VimClientConfigs instances.
    *
    * @return an unmodifiable snapshot of all cached connections
    */
   public static Collection<IVcConnection> getAllVcConnections() {
      synchronized (padLock) {
         // A copy taken under the lock, so later registrations and removals do not affect it.
         return Collections.unmodifiableCollection(new ArrayList<IVcConnection>(vcConnMap.values()));
      }
   }

   /**
    * Unregister a VC client and remove it from the internal cache.
    * This results in terminating all VC connections.
    *
    * @param vimClientConfig
    */
   public static void unregisterVcClient(VimClientConfig vimClientConfig) {
      synchronized (padLock) {
         unregisterVcClientNoLock(vimClientConfig);
      }
   }

   /**
    * Caller must hold padLock, since vcConnMap is a plain HashMap.
    */
   private static void unregisterVcClientNoLock(VimClientConfig vimClientConfig) {
      // Contract: VcClient should always have an Id.
       Assert.that(StringUtils.isNotEmpty(vimClientConfig.getId()), "VC client Id is null.");

      if (vcConnMap.containsKey(vimClientConfig)) {
         // Shutdown the connection only if it is the last one sharing it.
         // Take the keys of vcConnMap
         Set<VimClientConfig> matchingConfigs = new HashSet<VimClientConfig>();
         for (Map.Entry<VimClientConfig, IVcConnection> entry : vcConnMap.entrySet()) {
            if (vimClientConfig.canVcConnectionBeShared(entry.getKey())) {
               matchingConfigs.add(entry.getKey());
            }
         }
         // If found only 1, we should shut down
         if (matchingConfigs.size() == 1) { // Will have at least one since it is in the cached.
            vcConnMap.get(vimClientConfig).shutdown();
         }


         // Reached only if shutdown returned normally. If it throws, the entry stays mapped and
         // the exception propagates to the caller.
         vcConnMap.remove(vimClientConfig);
      }
   }

   /**
    * Shutdown and clean the cache from all the connections
    *
    * @throws CPException
    */
   public static void shutdown() throws CPException {
      // No need to loop locked operations twice.
      synchronized (padLock) {
         // Iterate over a copy of the keys, since unregistering removes entries from the map
         for (VimClientConfig key : new HashSet<VimClientConfig>(vcConnMap.keySet())) {
            // Each key is handled on its own so one failing shutdown does not stop the rest. The
            // failed entry is still mapped, which lets the log below print its connection.
            try {
               unregisterVcClientNoLock(key);
            } catch (Exception ex) {
               log.warn("Unable to shutdown VcConnection: " + vcConnMap.get(key) + ". Error: "
                     + ex.getMessage());
               if (log.isDebugEnabled()) {
                  log.debug("Unable to shutdown VcConnection: " + vcConnMap.get(key), ex);
               }
            }
         }
         // Drops any entries whose unregister threw, so the cache ends up empty either way.
         vcConnMap.clear();
      }
   }

   //
   // Profiling data
   //
   private static VcProfilingInfo __ProfilingInfo;
   private static TimeSpan __PropertyCollectorTimeout;
   private static TimeSpan __PropertyCollectorMaxWaitSeconds;

   public static VcProfilingInfo getProfilingInfo() {
      return __ProfilingInfo;
   }

   public static void setProfilingInfo(VcProfilingInfo value) {
      __ProfilingInfo = value;
   }

   public static TimeSpan getPropertyCollectorTimeout() {
      return __PropertyCollectorTimeout;
   }

   public static void setPropertyCollectorTimeout(TimeSpan value) {
      __PropertyCollectorTimeout = value;
   }

   public static TimeSpan getPropertyCollectorMaxWaitSeconds() {
      return __PropertyCollectorMaxWaitSeconds;
   }

   public static void setPropertyCollectorMaxWaitSeconds(TimeSpan value) {
      __PropertyCollectorMaxWaitSeconds = value;
   }

   /**
    * Read once at class initialization, so ConfigManager must be ready before this class is first
    * used. Later changes arrive only through setVcTaskTimeout.
    */
   private static TimeSpan __VcTaskTimeout = (TimeSpan) ConfigManager
         .getProperty(NamedConfigKey.VC_TASK_TIMEOUT);

   public static TimeSpan getVcTaskTimeout() {
      return __VcTaskTimeout;
   }

   public static void setVcTaskTimeout(TimeSpan value) {
      __VcTaskTimeout = value;
   }

};
