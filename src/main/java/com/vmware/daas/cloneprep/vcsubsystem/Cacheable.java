package com.vmware.daas.cloneprep.vcsubsystem;

/**
 * Tagging interface for MO objects that can be cached.
 *
 */
public interface Cacheable {
}
