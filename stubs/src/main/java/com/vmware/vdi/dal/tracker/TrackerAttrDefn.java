// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.tracker;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.tracker.TrackerObject;

/**
 * An attribute of a tracker object, by its tracker name.
 */
public class TrackerAttrDefn<T> implements AttrDefn.StoreAttrDefn<T> {
   private final String attrName;
   private final TrackerAttrTransform<T> transform;

   public TrackerAttrDefn(String attrName, TrackerAttrTransform<T> transform) {
      this.attrName = attrName;
      this.transform = transform;
   }

   @Override
   public boolean accepts(DALObjectStore.DALPartialObject po) {
      return po.getKind() == TrackerAttrDefn.class;
   }

   @Override
   public T read(DALObjectStore.DALPartialObject po) {
      return transform.read((TrackerObject) po.getSource(), attrName);
   }

   @Override
   public void write(DALObjectStore.DALPartialObject po, T value) {
      throw new UnsupportedOperationException("Tracker attributes are read-only");
   }
}
