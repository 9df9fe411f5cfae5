package com.vmware.daas.cloneprep.common.profiling;

/**
 * Base interface to be implemented by entities which are profile-able
 */
public interface Profileable {
    /*** Public API ***/

    /**
     * Returns the profile entry of this entity.
     */
    ProfileEntry getProfileEntry();
}
