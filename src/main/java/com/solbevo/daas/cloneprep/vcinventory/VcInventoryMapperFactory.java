/*
 * Hands out one shared VcInventoryMapper through a lazily created factory singleton. getInstance
 * builds the factory once, using double-checked locking on a volatile field and padLock.
 * Construction failures are logged as fatal and rethrown as CPException. The mapper itself is a
 * static MapStruct instance, so every caller gets the same object.
 */
package com.solbevo.daas.cloneprep.vcinventory;

import com.solbevo.daas.cloneprep.cache.VcInventoryMapper;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.util.ClassLoadingUtil;

import org.mapstruct.factory.Mappers;

/**
 * VCInventoryMapper singleton factory.
 *
 */
public class VcInventoryMapperFactory {

   /** Singleton instance for the VcInventoryMapperFactory instance. */
   private static volatile VcInventoryMapperFactory singleton;
   /** Synchronization lock.*/
   private static final Object padLock = new Object();
   /**
    * Created once when the class initializes, not per factory instance.
    */
   private static final VcInventoryMapper vcInvMap =
      Mappers.getMapper(VcInventoryMapper.class);
   private static final CPLogger log = new CPLogger(VcInventoryMapperFactory.class);

   public static VcInventoryMapperFactory getInstance() throws CPException {

      // fast path: already initialized
      if (singleton != null) {
         return singleton;
      }
      // lock and check again to initialize the factory instance
      synchronized (padLock) {
         // A second check under the lock stops two threads that both saw null from each creating
         // an instance.
         if (singleton == null) {
            // create only one instance
            try {
               // Publishing through the volatile field lets the lock-free fast path see a fully
               // built instance.
               singleton = (VcInventoryMapperFactory) ClassLoadingUtil.createInstance(VcInventoryMapperFactory.class);
            } catch (Exception e) {
               log.fatal("Failed to get VcInventoryMapperFactory instance", e);
               // Callers get the original failure as the cause.
               throw new CPException(e);
            }
         }
      }
      return singleton;
   }

   public VcInventoryMapper getVcInventoryMapper() {
      synchronized (padLock) {
         return vcInvMap;
      }
   }
}
