// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal;

import java.util.Collection;

/**
 * Derives an attribute from the attributes it is built on, reading and writing them on a partial
 * object.
 */
public interface AttrTransform<T> {
   T get(DALObjectStore.DALPartialObject po);

   void set(DALObjectStore.DALPartialObject po, T value);

   Collection<AttrDefn<?>> getAttrDefns();
}
