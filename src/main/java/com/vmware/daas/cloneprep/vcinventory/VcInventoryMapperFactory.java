/*
 * Hands out one MapStruct-generated VcInventoryMapper, created once at class initialization,
 * through a lazily created singleton factory. getInstance uses double-checked locking on padLock,
 * and any creation failure is logged as fatal and rethrown as CPException.
 */
package com.vmware.daas.cloneprep.vcinventory;

import com.vmware.daas.cloneprep.cache.VcInventoryMapper;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.ClassLoadingUtil;

import org.mapstruct.factory.Mappers;

/**
 * Factory class for VcInventoryMapper.
 */
public class VcInventoryMapperFactory {
   /**
    * Volatile so the unlocked fast-path read in getInstance never sees a partly constructed
    * instance.
    */
   private static volatile VcInventoryMapperFactory singleton;
   private final static Object padLock = new Object();

   private static final VcInventoryMapper vcInvMap = Mappers.getMapper(VcInventoryMapper.class);

   // The CPLogger instance
   private static final CPLogger log = new CPLogger(VcInventoryMapperFactory.class);


   public static VcInventoryMapperFactory getInstance() throws CPException {

      if (singleton != null) {
         return singleton;
      }

      synchronized(padLock) {
         // Checked again under the lock because another thread may have created the instance while
         // this one waited.
         if (singleton == null) {
            try {
               singleton = ClassLoadingUtil.createInstance(VcInventoryMapperFactory.class);
            } catch (Exception e) {
               log.fatal("Failed to get VcInventoryMapperFactory instance", e);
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
