package com.vmware.daas.cloneprep.common.progress;

/**
 * Marker interface for objects that report workflow progress.
 */
public interface ProgressUpdateable {
}
