/*
 * Declares what a provider supports: whether priming goes to a template, whether snapshot names
 * must be unique, and which container types it uses for VMs and templates.
 */
package com.vmware.daas.cloneprep.providersubsystem;

import com.vmware.daas.cloneprep.service.TemplateSpec;

public interface IProviderCapabilities {

    boolean isPrimeToTemplate();
    boolean isUniqueSnapshotNameRequired();
    TemplateSpec.VmContainerType getSupportedVmContainerType() throws ProviderException;
    TemplateSpec.VmContainerType getSupportedTemplateContainerType() throws ProviderException;
}
