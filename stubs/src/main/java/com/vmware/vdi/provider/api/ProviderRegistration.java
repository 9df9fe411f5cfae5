// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api;

/** What a provider platform hands to the registry to take part. */
public interface ProviderRegistration {
}
