package com.vmware.daas.cloneprep.providersubsystem.generic;

import com.vmware.vdi.provider.api.ProviderRegistration;

/**
 * A convenience factory to get a SDK <b>{@link ProviderRegistration}</b> from a platform.
 */
public final class RegistrationFactory {
   private RegistrationFactory() {
      // intentionally empty; static-only factory
   }

   /**
    * Always returns null for the generic provider.
    */
   public static ProviderRegistration forPlatform(String platformType) {
      // platformType is ignored, so callers must handle a null registration for every platform.
      return null;
   }

}
