package com.vmware.daas.cloneprep.config;

/**
 * Declares no members, so it serves only as a shared type for its implementers.
 */
public interface ConfigKey {
}
