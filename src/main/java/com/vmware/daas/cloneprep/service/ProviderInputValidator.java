/*
 * Static checks run on each kind of provisioning request spec and throw ClonePrepInvalidParamFault
 * at the first rule that fails. Each operation-spec overload first null-checks the spec. It then
 * calls the ProviderConnectionSpec overload for the shared connection fields. Finally it asks
 * ProviderValidatorFactory for the validator that matches the provider type and hands it the whole
 * spec. The connection check also runs a type validator on the connection spec, so an operation
 * spec goes through the factory twice and gets a new validator instance each time.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.common.util.ValidationUtil;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.CloneRefreshSpec;
import com.vmware.daas.cloneprep.model.cpe.CpeInitSpec;
import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;
import com.vmware.daas.cloneprep.model.cpe.discovery.DiscoveryServiceInitSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderValidator;

public final class ProviderInputValidator {

   /**
    * The private constructor leaves only the static methods in use.
    */
   private ProviderInputValidator() {
   }

   /**
    * Only clientUUID and the connection spec are checked here, and the connection spec is checked
    * in full by the overload below.
    */
   public static void validate(DiscoveryServiceInitSpec initSpec) throws ClonePrepInvalidParamFault {
      ValidationUtil.validateNotNull(initSpec.clientUUID, "DiscoveryServiceInitSpec.ClientUUID");
      validate(initSpec.providerConnSpec);
   }

   public static void validate(CpeInitSpec initSpec) throws ClonePrepInvalidParamFault {
      ValidationUtil.validateNotNull(initSpec.clientUUID, "CpeInitSpec.ClientUUID");
      // The list must hold at least one element. Each connection spec is then checked in list
      // order, and the first failure ends the loop.
      ValidationUtil.validateListNotEmpty(initSpec.providerConnSpecList, "CpeInitSpec.ProviderConnSpecList");
      for (ProviderConfig.ProviderConnectionSpec spec : initSpec.providerConnSpecList) {
         validate(spec);
      }
   }

   public static void validate(ProviderConfig.ProviderConnectionSpec providerSpec) throws ClonePrepInvalidParamFault {
      // providerType and providerConnId are confirmed non-null before urlEndPoint is read and
      // before the factory lookup, so neither of those steps can hit a null.
      ValidationUtil.validateNotNull(providerSpec, "ProviderConnectionSpec");
      ValidationUtil.validateNotNull(providerSpec.providerType, "ProviderConnectionSpec.providerType");
      ValidationUtil.validateNotNull(providerSpec.providerConnId, "ProviderConnectionSpec.providerConnId");
      ValidationUtil.validateNotBlank(providerSpec.providerConnId.urlEndPoint,
            "ProviderConnectionSpec.providerConnId.urlEndPoint");
      // Provider-specific rules run only after the generic checks pass. A provider type that has
      // no validator gets a fault from the factory instead.
      IProviderValidator validator = ProviderValidatorFactory.getValidator(providerSpec.providerType);
      validator.validate(providerSpec);
   }

   /**
    * isUnprime is passed unchanged to the provider validator, so one overload covers both priming
    * and unpriming.
    */
   public static void validate(ResourcePrimingSpec primeSpec, boolean isUnprime) throws ClonePrepInvalidParamFault {
      ValidationUtil.validateNotNull(primeSpec, "ResourcePrimingSpec");
      // The null check above must come first because this line reads primeSpec.providerConnSpec. A
      // null connection spec is reported by the nested call before the next line reads its
      // providerType.
      validate(primeSpec.providerConnSpec);
      IProviderValidator validator = ProviderValidatorFactory.getValidator(primeSpec.providerConnSpec.providerType);
      validator.validate(primeSpec, isUnprime);
   }

   public static void validate(CloneProvisioningSpec cloneSpec) throws ClonePrepInvalidParamFault {
      ValidationUtil.validateNotNull(cloneSpec, "CloneProvisioningSpec");
      validate(cloneSpec.providerConnSpec);
      IProviderValidator validator = ProviderValidatorFactory.getValidator(cloneSpec.providerConnSpec.providerType);
      validator.validate(cloneSpec);
   }

   public static void validate(ClonePowerSpec powerSpec) throws ClonePrepInvalidParamFault {
      ValidationUtil.validateNotNull(powerSpec, "ClonePowerSpec");
      validate(powerSpec.providerConnSpec);
      IProviderValidator validator = ProviderValidatorFactory.getValidator(powerSpec.providerConnSpec.providerType);
      validator.validate(powerSpec);
   }

   public static void validate(CloneFinalizeSpec finalizeSpec) throws ClonePrepInvalidParamFault {
      ValidationUtil.validateNotNull(finalizeSpec, "CloneFinalizeSpec");
      validate(finalizeSpec.providerConnSpec);
      IProviderValidator validator = ProviderValidatorFactory.getValidator(finalizeSpec.providerConnSpec.providerType);
      validator.validate(finalizeSpec);
   }

   public static void validate(CloneDeleteSpec deleteSpec) throws ClonePrepInvalidParamFault {
      ValidationUtil.validateNotNull(deleteSpec, "CloneDeleteSpec");
      validate(deleteSpec.providerConnSpec);
      IProviderValidator validator = ProviderValidatorFactory.getValidator(deleteSpec.providerConnSpec.providerType);
      validator.validate(deleteSpec);
   }

   public static void validate(CloneRefreshSpec refreshSpec) throws ClonePrepInvalidParamFault {
      ValidationUtil.validateNotNull(refreshSpec, "CloneRefreshSpec");
      validate(refreshSpec.providerConnSpec);
      IProviderValidator validator = ProviderValidatorFactory.getValidator(refreshSpec.providerConnSpec.providerType);
      validator.validate(refreshSpec);
   }

   public static void validate(CloneResyncSpec resyncSpec) throws ClonePrepInvalidParamFault {
      ValidationUtil.validateNotNull(resyncSpec, "CloneResyncSpec");
      validate(resyncSpec.providerConnSpec);
      IProviderValidator validator = ProviderValidatorFactory.getValidator(resyncSpec.providerConnSpec.providerType);
      validator.validate(resyncSpec);
   }

   /**
    * Unlike the other overloads, this one checks only id and name and calls no provider validator.
    * It expects a non-null templateSpec.
    */
   public static void validate(TemplateSpec templateSpec) throws ClonePrepInvalidParamFault {
      ValidationUtil.validateNotNull(templateSpec.id, "templateSpec.id");
      ValidationUtil.validateNotNull(templateSpec.name, "templateSpec.name");
   }
}
