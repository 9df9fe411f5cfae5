// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.desktoptracker;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;

/**
 * An attribute read from an object the desktop tracker holds.
 */
@FunctionalInterface
public interface DTAttrDefn<T, O> extends AttrDefn.StoreAttrDefn<T> {
   T getFromObject(O object);

   @Override
   default boolean accepts(DALObjectStore.DALPartialObject po) {
      return po.getKind() == DTObjectStore.class;
   }

   @Override
   @SuppressWarnings("unchecked")
   default T read(DALObjectStore.DALPartialObject po) {
      return ((DTObjectStore<O>) po.getStore()).process((O) po.getSource(), this);
   }

   @Override
   default void write(DALObjectStore.DALPartialObject po, T value) {
      throw new UnsupportedOperationException("Desktop tracker attributes are read-only");
   }
}
