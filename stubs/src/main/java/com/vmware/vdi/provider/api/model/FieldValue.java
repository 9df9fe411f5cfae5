// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model;

/** A named parameter of the provider settings. */
public interface FieldValue {
   String getName();
}
