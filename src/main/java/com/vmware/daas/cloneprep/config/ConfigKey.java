package com.vmware.daas.cloneprep.config;

/**
 * A setting's key: the shared type of its implementers, each giving the setting's dotted name.
 */
public interface ConfigKey {
   String getKeyName();
}
