/*
 * Answers capability questions about a generic provider by reading its ProviderCapability: whether
 * prime-to-template is supported, whether snapshot names must be unique, and which container types
 * it supports for VMs and for templates. The two boolean queries pass straight through to
 * isOperationalCapabilitySupported. Both container-type queries go through one private helper that
 * reads the SUPPORTED_VM_CONTAINER_TYPE workflow plan, so they differ only in which attribute key
 * they look up.
 */
package com.vmware.daas.cloneprep.providersubsystem.generic;

import com.vmware.daas.cloneprep.common.CPAssertException;
import com.vmware.daas.cloneprep.providersubsystem.IProviderCapabilities;
import com.vmware.daas.cloneprep.providersubsystem.ProviderException;
import com.vmware.daas.cloneprep.service.TemplateSpec.VmContainerType;
import com.vmware.vdi.provider.api.capabilities.ProviderCapability;
import com.vmware.vdi.provider.api.config.OperationPlan;
import com.vmware.vdi.provider.api.enums.OperationalCapabilityAttributes;
import com.vmware.vdi.provider.api.enums.OperationalCapabilityType;

/**
 * The constructor rejects a null capability, so every method can use providerCapability without
 * null checks.
 */
public class GenericProviderCapabilities implements IProviderCapabilities {

    /**
     * Set once in the constructor and never reassigned; every query reads it.
     */
    private final ProviderCapability providerCapability;

    public GenericProviderCapabilities(final ProviderCapability capability) {
        if (capability == null) {
            throw new CPAssertException("Failed to retrieve capability from provider client");
        }

        this.providerCapability = capability;
    }

    @Override
    public boolean isPrimeToTemplate() {
        // True only when the provider reports PRIME_TO_TEMPLATE as supported.
        return providerCapability.isOperationalCapabilitySupported(OperationalCapabilityType.PRIME_TO_TEMPLATE);
    }

    @Override
    public boolean isUniqueSnapshotNameRequired() {
        return providerCapability
                .isOperationalCapabilitySupported(OperationalCapabilityType.UNIQUE_SNAPSHOT_NAME_REQUIRED);
    }

    private VmContainerType getContainerTypeFromAttributes(final OperationalCapabilityAttributes attribute)
            throws ProviderException {
        // An unsupported capability yields NONE rather than an error. A missing plan, attribute or
        // unknown name throws GenericProviderException.
        if (!providerCapability.isOperationalCapabilitySupported(
                OperationalCapabilityType.SUPPORTED_VM_CONTAINER_TYPE)) {
            return VmContainerType.NONE;
        }

        // Assumes the workflow entry is an OperationPlan and its attribute value a String. Any
        // other type throws ClassCastException.
        final OperationPlan operationPlan = (OperationPlan) providerCapability.getOperationalWorkflows()
                .get(OperationalCapabilityType.SUPPORTED_VM_CONTAINER_TYPE);
        // The plan and its attribute map must both be non-null; if either is missing, control goes
        // to the else branch and throws.
        if (operationPlan != null && operationPlan.getAttributes() != null) {
            final var containerType = (String) operationPlan.getAttributes().get(attribute);
            if (containerType == null) {
                // The whole attribute map goes into the message, so the log shows which keys the
                // provider did send.
                throw new GenericProviderException(String.format("Provider capability missing %s attribute: %s",
                        attribute.toString(), operationPlan.getAttributes()));
            }

            // For example, a value of "NONE" returns VmContainerType.NONE, while "none" fails the
            // match and is rethrown below.
            try {
                // valueOf needs an exact, case-sensitive match to a VmContainerType constant name.
                return VmContainerType.valueOf(containerType);
            } catch (final IllegalArgumentException e) {
                // The IllegalArgumentException is kept as the cause, so the original parse failure
                // stays in the stack trace.
                throw new GenericProviderException(String.format(
                        "Unsupported %s returned by provider capability: %s",
                        attribute.toString(), containerType), e);
            }
        } else {
            // Reached when the capability is reported as supported but no plan is registered for
            // it.
            throw new GenericProviderException(String.format("Failed to retrieve %s from provider capability",
                    attribute.toString()));
        }
    }

    @Override
    public VmContainerType getSupportedVmContainerType() throws ProviderException {
        // Reads the same plan as the template query, using the VM_CONTAINER_TYPE key.
        return getContainerTypeFromAttributes(OperationalCapabilityAttributes.VM_CONTAINER_TYPE);
    }

    @Override
    public VmContainerType getSupportedTemplateContainerType() throws ProviderException {
        // Same plan, TEMPLATE_CONTAINER_TYPE key, so VMs and templates can report different
        // container types.
        return getContainerTypeFromAttributes(OperationalCapabilityAttributes.TEMPLATE_CONTAINER_TYPE);
    }
}
