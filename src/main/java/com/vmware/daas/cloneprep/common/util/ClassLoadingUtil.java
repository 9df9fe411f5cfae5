/*
 * Creates an instance through the class's no-argument constructor and wraps any reflection failure
 * in CPRuntimeException.
 */
package com.vmware.daas.cloneprep.common.util;

import com.vmware.daas.cloneprep.common.CPRuntimeException;

/**
 * Creates the service's singletons and implementations through their no-argument constructors.
 */
public final class ClassLoadingUtil {

   private ClassLoadingUtil() {
   }

   public static <T> T createInstance(final Class<T> clazz) {
      try {
         java.lang.reflect.Constructor<T> ctor = clazz.getDeclaredConstructor();
         // Makes private constructors callable, so singletons with hidden constructors can still
         // be created.
         ctor.setAccessible(true);
         return ctor.newInstance();
      } catch (ReflectiveOperationException e) {
         throw new CPRuntimeException("Failed to create an instance of " + clazz.getName(), e);
      }
   }
}
