/*
 * Outcome states of a provider task, including a separate callback timeout.
 */
package com.vmware.daas.cloneprep.providersubsystem;

public enum ProviderTaskStatus {
    Error,
    Success,
    TimedOut,
    CallbackTimedOut,
    InProgress
}
