/*
 * Holds two fixed integer settings for provider action retries and waits.
 */
package com.vmware.daas.cloneprep.providersubsystem;

public final class ProviderConstants {
    public static final int MAX_PROVIDER_ACTION_RETRIES = 5;
    public static final int PROVIDER_RETRY_INCREMENTAL_WAIT_SEC = 7;
}
