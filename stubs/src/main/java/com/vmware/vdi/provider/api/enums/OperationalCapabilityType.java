// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.enums;

/** Optional behaviours a provider may declare. */
public enum OperationalCapabilityType {
   PRIME_TO_TEMPLATE, UNIQUE_SNAPSHOT_NAME_REQUIRED, SUPPORTED_VM_CONTAINER_TYPE
}
