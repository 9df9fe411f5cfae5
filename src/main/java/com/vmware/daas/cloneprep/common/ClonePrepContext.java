/*
 * Holds process-wide settings for one ClonePrep run in a single instance that init creates once,
 * clear discards, and get hands out as copies. init must run before get, and a second init without
 * an intervening clear throws. get returns a new object over a field-by-field copy of the
 * parameters rather than the stored instance itself.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.service.ClonePrepServiceInitSpec;

/**
 * This class encapsulates the context specific to a single ClonePrep operation.
 */
public class ClonePrepContext {

   public static class ContextParams {

      public boolean outOfBandAdOperations;

      public String clonePrepUuid;

      public ClonePrepServiceInitSpec.ClonePrepMode clonePrepMode;

      @Override
      public ContextParams clone() {
         ContextParams clone = new ContextParams();
         clone.outOfBandAdOperations = this.outOfBandAdOperations;
         clone.clonePrepUuid = this.clonePrepUuid;
         clone.clonePrepMode = this.clonePrepMode;
         return clone;
      }
   }

   private static volatile ClonePrepContext singleton;

   private final ContextParams params;

   private ClonePrepContext(final ContextParams params) {
      this.params = params;
   }

   public static ClonePrepContext init(final ContextParams params)
      throws CPContextAlreadyInitializedException {
      Assert.notNull(params, "ContextParams cannot be null");
      // The unlocked check fails fast in the common case; the locked recheck below catches a
      // second thread that initialized between this test and taking the lock, and that caller then
      // gets the "another thread" exception.
      if (singleton != null) {
         throw new CPContextAlreadyInitializedException("ClonePrepContext has already been initialized. " +
                                                        "Please use get() instead.");
      }
      synchronized (ClonePrepContext.class) {
         if (singleton == null) {
            singleton = new ClonePrepContext(params);
            return singleton;
         }
      }
      throw new CPContextAlreadyInitializedException("ClonePrepContext has already been initialized " +
                                                     "by another thread. Please use get() instead.");
   }

   public static synchronized void clear() {
      singleton = null;
   }

   @Override
   public ClonePrepContext clone() {
      return new ClonePrepContext(this.params.clone());
   }

   public static ClonePrepContext get() {
      // Assert.notNull rejects the call when init hasn't run yet or clear has reset the instance.
      Assert.notNull(singleton, "ClonePrepContext has not been initialized yet");
      return singleton.clone();
   }

   public boolean isOutOfBandAdOperation() {
      return params.outOfBandAdOperations;
   }

   public String getClonePrepUuid() {
      return params.clonePrepUuid;
   }
}
