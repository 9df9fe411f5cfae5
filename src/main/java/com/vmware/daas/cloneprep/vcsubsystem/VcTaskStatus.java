package com.vmware.daas.cloneprep.vcsubsystem;

/**
 * Enum to represent the current state of vc task.
 */
public enum VcTaskStatus {
    /**
     * VcTask.handleVcException reports TimedOut for task timeouts and Error otherwise.
     */
    Error,
    Success,
    TimedOut,
    Canceled,
    Queued,
    Running
}
