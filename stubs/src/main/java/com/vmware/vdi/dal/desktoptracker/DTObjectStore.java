// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.desktoptracker;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * The objects the desktop tracker holds, read through a refresher (all objects at once) or an
 * accessor (by id, or all); the id of each object is the id attribute read from it. The store is
 * read-only.
 */
public class DTObjectStore<O> implements DALObjectStore {
   public interface DTRefresher<O> {
      Collection<O> refresh();
   }

   public interface DTAccessor<O> {
      O get(String objectId);

      Collection<O> list();
   }

   /** Called around each read of an object's attributes. */
   public interface DTProcessingCallbacks<O> {
      void beginProcessing(O object);

      void endProcessing(O object);
   }

   private final AttrDefn<String> idAttr;
   private final DTRefresher<O> refresher;
   private final DTAccessor<O> accessor;
   private final DTProcessingCallbacks<O> callbacks;

   public DTObjectStore(AttrDefn<String> idAttr, DTRefresher<O> refresher, DTAccessor<O> accessor,
                        DTProcessingCallbacks<O> callbacks) {
      this.idAttr = idAttr;
      this.refresher = refresher;
      this.accessor = accessor;
      this.callbacks = callbacks;
   }

   <T> T process(O object, DTAttrDefn<T, O> attr) {
      if (callbacks != null) {
         callbacks.beginProcessing(object);
      }
      try {
         return attr.getFromObject(object);
      } finally {
         if (callbacks != null) {
            callbacks.endProcessing(object);
         }
      }
   }

   private DALPartialObject partial(O object) {
      DALPartialObject probe = new DALPartialObject(this, null, DTObjectStore.class, object, null);
      return new DALPartialObject(this, probe.get(idAttr), DTObjectStore.class, object, null);
   }

   @Override
   public DALPartialObject get(String objectId) {
      if (accessor != null) {
         O object = objectId == null ? null : accessor.get(objectId);
         if (object == null) {
            throw new ObjectNotFound("Object not found: " + objectId);
         }
         return partial(object);
      }
      for (DALPartialObject po : readAll()) {
         if (Objects.equals(po.getObjectId(), objectId)) {
            return po;
         }
      }
      throw new ObjectNotFound("Object not found: " + objectId);
   }

   @Override
   public List<DALPartialObject> readAll() {
      Collection<O> objects = accessor != null ? accessor.list() : refresher.refresh();
      List<DALPartialObject> result = new ArrayList<DALPartialObject>();
      if (objects != null) {
         for (O object : objects) {
            result.add(partial(object));
         }
      }
      return result;
   }

   @Override
   public DALPartialObject createPartialObject(String objectId) {
      throw new UnsupportedOperationException("The desktop tracker store is read-only");
   }

   @Override
   public void write(DALPartialObject po, boolean create) {
      throw new UnsupportedOperationException("The desktop tracker store is read-only");
   }

   @Override
   public void delete(String objectId) {
      throw new UnsupportedOperationException("The desktop tracker store is read-only");
   }
}
