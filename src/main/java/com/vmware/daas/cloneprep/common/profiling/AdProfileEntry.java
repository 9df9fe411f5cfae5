/*
 * An AD_API profile entry holding the parent's ids and the AD FQDN, with no timer started on
 * creation.
 */
package com.vmware.daas.cloneprep.common.profiling;

/**
 * Profile Entry specific to AD API
 */
public class AdProfileEntry extends ProfileEntry {

    public AdProfileEntry(String adFqdn, ProfileEntry parentEntry) {
        super(ProfileLevel.AD_API, ProfileBehavior.NO_OP_ON_CREATE, parentEntry);
        addProfileDetail(ProfileField.AD_FQDN, adFqdn);
    }
}
