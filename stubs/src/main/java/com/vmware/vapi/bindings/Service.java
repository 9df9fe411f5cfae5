// Stand-in for the vapi binding type (no registry serves it): written from its callers.
package com.vmware.vapi.bindings;

/**
 * Marker of a vapi service interface, the type a StubFactory creates stubs for.
 */
public interface Service {
}
