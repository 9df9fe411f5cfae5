// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.tracker;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.DataLayerException;
import com.vmware.vdi.tracker.TrackerObject;
import com.vmware.vdi.tracker.UpdateException;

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

   /** Sets the attribute, as text, on the tracker object the partial object stands for. */
   @Override
   public void write(DALObjectStore.DALPartialObject po, T value) {
      if (value == null) {
         return;
      }
      TrackerObject.Updater updater = ((TrackerObject) po.getSource()).getUpdater(true);
      updater.setString(attrName, value.toString());
      try {
         updater.pushUpdates();
      } catch (UpdateException e) {
         throw new DataLayerException(e.getMessage(), e);
      }
   }
}
