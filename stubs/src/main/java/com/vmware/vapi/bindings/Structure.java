// Stand-in for the vapi binding type (no registry serves it): written from its callers.
package com.vmware.vapi.bindings;

/**
 * Marker of a vapi data structure that is passed to a service as a whole (e.g. a policy spec).
 */
public interface Structure {
}
