// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.util;

import java.util.Set;

/**
 * A set read from a multi-valued attribute, written back as a whole.
 */
public interface ChangeTrackingSet<T> extends Set<T> {
}
