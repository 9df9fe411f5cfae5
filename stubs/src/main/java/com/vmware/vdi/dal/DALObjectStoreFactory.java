// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal;

import java.util.Collection;

/**
 * Makes the store of one kind of object for a context.
 */
public interface DALObjectStoreFactory {
   DALObjectStore createObjectStore(DALContext ctx, Collection<? extends AttrDefn<?>> attrDefns);
}
