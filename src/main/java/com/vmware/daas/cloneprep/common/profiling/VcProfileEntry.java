/*
 * A VC_API profile entry holding the parent's ids and the VC URL; no timer starts on creation.
 */
package com.vmware.daas.cloneprep.common.profiling;

/**
 * Profile Entry specific to VC API
 */
public class VcProfileEntry extends ProfileEntry {

    public VcProfileEntry(String vcUrl, ProfileEntry parentEntry) {
        super(ProfileLevel.VC_API, ProfileBehavior.NO_OP_ON_CREATE, parentEntry);
        addProfileDetail(ProfileField.VC_URL, vcUrl);
    }
}
