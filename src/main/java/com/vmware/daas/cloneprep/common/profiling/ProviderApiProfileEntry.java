/*
 * A PROVIDER_API profile entry that copies the parent's ids, records the provider URL and starts
 * no timer on creation.
 */
package com.vmware.daas.cloneprep.common.profiling;

/**
 * Profile Entry specific to provider API
 */
public class ProviderApiProfileEntry extends ProfileEntry {

    public ProviderApiProfileEntry(String providerUrl, ProfileEntry parentEntry) {
        super(ProfileLevel.PROVIDER_API, ProfileBehavior.NO_OP_ON_CREATE, parentEntry);
        addProfileDetail(ProfileField.PROVIDER_URL, providerUrl);
    }
}
