/*
 * Maps a provider type to a new validator instance for that provider. It throws
 * ClonePrepInvalidParamFault when the type is null or has no validator.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.model.cpe.ProviderType;
import com.vmware.daas.cloneprep.providersubsystem.IProviderValidator;
import com.vmware.daas.cloneprep.providersubsystem.generic.GenericProviderInputValidator;
import com.vmware.daas.cloneprep.providersubsystem.nutanix.NutanixInputValidator;

public class ProviderValidatorFactory {

   public static IProviderValidator getValidator(ProviderType providerType) throws ClonePrepInvalidParamFault {
      // The null test comes before the switch because switching on a null enum value throws
      // NullPointerException.
      if (providerType == null) {
         throw new ClonePrepInvalidParamFault("ProviderType cannot be null.");
      }
      switch (providerType) {
         case Nutanix_Prism:
            return new NutanixInputValidator();
         case Generic_Provider:
            return new GenericProviderInputValidator();
         // Any other enum constant lands here, so a new provider type needs its own case or all of
         // its inputs will be rejected.
         default:
            throw new ClonePrepInvalidParamFault("No validator found for provider: " + providerType);
      }
   }

}
