package com.vmware.daas.cloneprep.providersubsystem;

import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.CloneRefreshSpec;
import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;
import com.vmware.daas.cloneprep.service.CloneDeleteSpec;
import com.vmware.daas.cloneprep.service.CloneFinalizeSpec;
import com.vmware.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;

/**
 * Provider data interface.
 * For each CPE action a provider has to perform a number of data validations.
 */
public interface IProviderValidator {
    /*
     * Validate the provider connection spec.
     */
    void validate(ProviderConfig.ProviderConnectionSpec connSpec) throws ClonePrepInvalidParamFault;
    /*
     * Validate the resource priming spec.
     */
    void validate(ResourcePrimingSpec primingSpec,
                  boolean isUniqueSnapshotNameRequired) throws ClonePrepInvalidParamFault;
    /*
     * Validate the vm provisioning spec.
     */
    void validate(CloneProvisioningSpec provSpec) throws ClonePrepInvalidParamFault;
    /*
     * Validate the vm Power spec.
     */
    void validate(ClonePowerSpec powerSpec) throws ClonePrepInvalidParamFault;
    /*
     * Validate the vm finalize spec.
     */
    void validate(CloneFinalizeSpec finalizeSpec) throws ClonePrepInvalidParamFault;
    /*
     * Validate the vm delete spec.
     */
    void validate(CloneDeleteSpec deleteSpec) throws ClonePrepInvalidParamFault;

    /**
     * Validates the clone refresh spec. Like the other overloads, it reports bad input by throwing
     * ClonePrepInvalidParamFault. The overload is chosen by the argument's static type, so passing
     * a bare null needs a cast to pick one.
     */
    void validate(CloneRefreshSpec refreshSpec) throws ClonePrepInvalidParamFault;

    /*
     * Validate the vm resync spec.
     */
    void validate(CloneResyncSpec resyncSpec) throws ClonePrepInvalidParamFault;
}
