package com.solbevo.daas.cloneprep.vcsubsystem;

/**
 * Tagging interface for MO objects that can be cached.
 *
 */
public interface Cacheable {
}
