package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.ClassLoadingUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches the data returned by VC.
 *
 */
public class VcCache
{
   public static final String PROP_PARENT_FOLDER = "parent.folder.name";
   public static final String PROP_NAME = "name";
   public static final String NAME_PREFIX = "name-prefix";
   public static final String XCONFIG_CLONEPREP_UUID = "cloneprep.uuid";
   public static final String MOID = "id";

   private static final CPLogger logger = new CPLogger(VcCache.class);

   /**
    * This map is used to store a cache instance per VC instance. This map is synchronized whenever
    * the cache instance is fetched.
    */
   private static final Map<IVcSubsystem, VcCache> vcCacheMap = new ConcurrentHashMap<>();

   protected IVcSubsystem vc;

   /**
    * Filters are name/value pairs, and adding an existing name replaces its value.
    */
   public static final class VcCacheLookupSpec <T>
   {
      public MoType moType;
      public Map<String, String> filters = new HashMap<>();

      public void addFilter(String k, String v)
      {
         this.filters.put(k, v);
      }
   }

   /**
    * Sets the VC subsystem used by this instance.
    *
    * @param vc the VC subsystem.
    */
   protected void setVcSubsystem(IVcSubsystem vc)
   {
      this.vc = vc;
   }

   /**
    * Returns a cache instance to the requested VC.
    *
    * @param vc the VC subsystem.
    * @return the cache instance to the VC.
    */
   public static VcCache getCache(IVcSubsystem vc)
   {
      Assert.notNull(vc, "VC subsystem is null");

      // The lock makes the check and the insert one step, so concurrent callers get a single cache
      // per VC. The concurrent map alone would not prevent two caches being created.
      synchronized (vcCacheMap)
      {
         // Keyed by the IVcSubsystem's equals and hashCode.
         VcCache cache = vcCacheMap.get(vc);
         if (cache != null)
         {
            return cache;
         }

         VcCache newCache = null;
         try
         {
            // Nothing is stored when creation fails, so a later call tries again.
            newCache = (VcCache) ClassLoadingUtil.createInstance(VcCache.class);
            newCache.setVcSubsystem(vc);
            vcCacheMap.put(vc, newCache);
         }
         catch (Exception e)
         {
            logger.fatal("Failed to load vcCache from classloader", e);
            Assert.fail("Failed to load vcCache", e);
         }
         return newCache;
      }
   }

   /**
    * Filtered lookup of object in Vc Cache. Not supported by this base implementation.
    *
    * @param lookupSpec The relevant filter properties.
    * @param <T>        The related vc object type, e.g. vm, host
    * @return The result objects
    *
    * @throws CPVcSubsystemException The vc subsystem exception
    * @throws CPVcException          The vc exception
    */
   public <T> List<T> lookupCache(VcCacheLookupSpec<T> lookupSpec)
            throws CPVcSubsystemException, CPVcException
   {
      // This base class always throws here.
      throw new UnsupportedOperationException();
   }
}
