// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.desktoptracker;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStoreFactory;

import java.util.Collection;

/**
 * Makes stores over the desktop tracker's objects. One store is kept per factory, so settings
 * pushed to it last.
 */
public class DTObjectStoreFactory<O> implements DALObjectStoreFactory {
   private final DTCacheObjectStore<O> store;

   public DTObjectStoreFactory(AttrDefn<String> idAttr, DTObjectStore.DTRefresher<O> refresher,
                               DTObjectStore.DTProcessingCallbacks<O> callbacks,
                               Collection<? extends AttrDefn<?>> attrDefns) {
      this.store = new DTCacheObjectStore<O>(idAttr, refresher, null, callbacks);
   }

   /** A refreshed store that starts with the given snapshot settings. */
   public DTObjectStoreFactory(AttrDefn<String> idAttr, DTObjectStore.DTRefresher<O> refresher,
                               DTObjectStore.DTProcessingCallbacks<O> callbacks,
                               Collection<? extends AttrDefn<?>> attrDefns, long numSnapshots,
                               long snapshotDurationMs) {
      this(idAttr, refresher, callbacks, attrDefns);
      store.updateSessionSnapshotConfig(snapshotDurationMs, numSnapshots);
   }

   public DTObjectStoreFactory(AttrDefn<String> idAttr, DTObjectStore.DTAccessor<O> accessor,
                               DTObjectStore.DTProcessingCallbacks<O> callbacks) {
      this.store = new DTCacheObjectStore<O>(idAttr, null, accessor, callbacks);
   }

   public DTObjectStoreFactory(AttrDefn<String> idAttr, DTObjectStore.DTAccessor<O> accessor) {
      this(idAttr, accessor, null);
   }

   @Override
   public DALObjectStore createObjectStore(DALContext ctx, Collection<? extends AttrDefn<?>> attrDefns) {
      return store;
   }
}
