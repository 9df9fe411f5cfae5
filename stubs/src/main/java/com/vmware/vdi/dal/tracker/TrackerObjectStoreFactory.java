// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.tracker;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStoreFactory;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.tracker.TrackerInstance;
import com.vmware.vdi.tracker.TrackerManager;
import com.vmware.vdi.tracker.TrackerObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Makes stores over the objects of one named tracker, read-only but for new objects; an object's id is
 * its name there.
 */
public class TrackerObjectStoreFactory implements DALObjectStoreFactory {
   private final String trackerName;

   public TrackerObjectStoreFactory(String trackerName) {
      this.trackerName = trackerName;
   }

   @Override
   public DALObjectStore createObjectStore(DALContext ctx, Collection<? extends AttrDefn<?>> attrDefns) {
      return new DALObjectStore() {
         private TrackerInstance tracker() {
            return TrackerManager.getInstance().getTrackerInstance(trackerName);
         }

         @Override
         public DALPartialObject get(String objectId) {
            TrackerInstance tracker = tracker();
            TrackerObject object = tracker == null || objectId == null ? null : tracker.getTrackerObject(objectId);
            if (object == null) {
               throw new ObjectNotFound("No object " + objectId + " in tracker " + trackerName);
            }
            return new DALPartialObject(this, objectId, TrackerAttrDefn.class, object, null);
         }

         @Override
         public List<DALPartialObject> readAll() {
            List<DALPartialObject> result = new ArrayList<DALPartialObject>();
            TrackerInstance tracker = tracker();
            if (tracker != null) {
               for (TrackerObject object : tracker.getTrackerObjects()) {
                  result.add(new DALPartialObject(this, object.getName(), TrackerAttrDefn.class, object, null));
               }
            }
            return result;
         }

         /** A new object of this tracker, holding what is set on it; the tracker's hosts publish it. */
         @Override
         public DALPartialObject createPartialObject(String objectId) {
            return new DALPartialObject(this, objectId, TrackerAttrDefn.class, new TrackerObject(objectId), null);
         }

         @Override
         public void write(DALPartialObject po, boolean create) {
            throw new UnsupportedOperationException("Tracker stores are read-only");
         }

         @Override
         public void delete(String objectId) {
            throw new UnsupportedOperationException("Tracker stores are read-only");
         }
      };
   }
}
