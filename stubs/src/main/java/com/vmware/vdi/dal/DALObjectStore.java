// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal;

import com.vmware.vdi.dal.exception.ObjectNotFound;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A store of objects of one kind. A store supplies its objects, one by id or all of them, and
 * writes and deletes them; listing, filtering, sorting, paging and counting work on those objects
 * in memory.
 */
public interface DALObjectStore {

   /**
    * One object as read from, or to be written to, a store. Directory objects hold their stored
    * attribute values (by lower-case name); objects of the other stores hold the object they were
    * read from. Joined objects answer the attributes of their joined entities.
    */
   class DALPartialObject {
      private final DALObjectStore store;
      private final String objectId;
      private final Object kind;
      private final Object source;
      private final Map<String, List<Object>> raw = new HashMap<String, List<Object>>();
      private final Map<String, List<Object>> changes = new LinkedHashMap<String, List<Object>>();
      private Collection<AttrDefn<?>> attrDefns;
      private final List<Map.Entry<Collection<AttrDefn<?>>, DALPartialObject>> joined =
         new ArrayList<Map.Entry<Collection<AttrDefn<?>>, DALPartialObject>>();

      public DALPartialObject(DALObjectStore store, String objectId, Object kind, Object source,
                              Map<String, List<Object>> stored) {
         this.store = store;
         this.objectId = objectId;
         this.kind = kind;
         this.source = source;
         if (stored != null) {
            for (Map.Entry<String, List<Object>> e : stored.entrySet()) {
               raw.put(e.getKey().toLowerCase(), new ArrayList<Object>(e.getValue()));
            }
         }
      }

      public String getObjectId() {
         return objectId;
      }

      /** The kind of store this object comes from; each store backing accepts its own kind. */
      public Object getKind() {
         return kind;
      }

      public Object getSource() {
         return source;
      }

      public DALObjectStore getStore() {
         return store;
      }

      /** Stored values of a directory attribute, an empty list when it has none. */
      public List<Object> getStoredValues(String name) {
         List<Object> v = raw.get(name.toLowerCase());
         return v == null ? Collections.<Object> emptyList() : v;
      }

      public void setStoredValues(String name, List<Object> values) {
         raw.put(name.toLowerCase(), new ArrayList<Object>(values));
         changes.put(name.toLowerCase(), new ArrayList<Object>(values));
      }

      /** Directory attributes set on this object since it was read. */
      public Map<String, List<Object>> getChanges() {
         return changes;
      }

      void setEntity(Collection<AttrDefn<?>> attrDefns) {
         this.attrDefns = attrDefns;
      }

      void join(Collection<AttrDefn<?>> attrDefns, DALPartialObject po) {
         joined.add(new java.util.AbstractMap.SimpleEntry<Collection<AttrDefn<?>>, DALPartialObject>(attrDefns, po));
      }

      private DALPartialObject holder(AttrDefn<?> attr) {
         if (joined.isEmpty() || (attrDefns != null && attrDefns.contains(attr))) {
            return this;
         }
         for (Map.Entry<Collection<AttrDefn<?>>, DALPartialObject> e : joined) {
            if (e.getKey().contains(attr)) {
               return e.getValue();
            }
         }
         return this;
      }

      public <T> T get(AttrDefn<T> attr) {
         DALPartialObject po = holder(attr);
         return po == this ? attr.get(this) : po.get(attr);
      }

      @SuppressWarnings("unchecked")
      public <T> void set(AttrDefn<T> attr, Object value) {
         DALPartialObject po = holder(attr);
         if (po == this) {
            attr.set(this, (T) value);
         } else {
            po.set(attr, value);
         }
      }

      /** Clears an attribute (it is removed when the object is written). */
      public <T> void remove(AttrDefn<T> attr) {
         set(attr, null);
      }

      /** Writes the attributes set on this object (creating the object when it is missing). */
      public void write() {
         store.write(this, false);
         changes.clear();
         // What was set on a joined object of another store is written to that store.
         for (Map.Entry<Collection<AttrDefn<?>>, DALPartialObject> e : joined) {
            if (e.getValue().getObjectId() != null && !e.getValue().getChanges().isEmpty()) {
               e.getValue().write();
            }
         }
      }

      /** Creates the object with the attributes set on it. */
      public void create() {
         store.write(this, true);
         changes.clear();
      }

      public void delete() {
         store.delete(objectId);
      }
   }

   /**
    * Pages through the objects a list or filter found.
    */
   interface DALPagedResult extends AutoCloseable, Iterable<DALPartialObject> {
      Integer remainingCount();

      boolean hasMore();

      List<DALPartialObject> next(int pageSize);

      @Override
      void close();
   }

   /** Reads one object; ObjectNotFound when there is none. */
   DALPartialObject get(String objectId);

   /** All objects of this store. */
   List<DALPartialObject> readAll();

   /** Writes (or, when create is set, creates) the attributes set on a partial object. */
   void write(DALPartialObject po, boolean create);

   void delete(String objectId);

   default DALPartialObject get(String objectId, Collection<? extends AttrDefn<?>> attrs) {
      return get(objectId);
   }

   /** A new partial object for the id; nothing is stored until it is written or created. */
   DALPartialObject createPartialObject(String objectId);

   /** The objects found for the ids, by id; missing ones are left out. */
   default Map<String, DALPartialObject> getMultiple(Collection<String> objectIds) {
      Map<String, DALPartialObject> result = new LinkedHashMap<String, DALPartialObject>();
      for (String id : objectIds) {
         try {
            result.put(id, get(id));
         } catch (ObjectNotFound e) {
            // a missing object is left out
         }
      }
      return result;
   }

   default DALPagedResult list() {
      return filter(null, null);
   }

   default DALPagedResult filter(AttrFilter filter) {
      return filter(filter, null);
   }

   default DALPagedResult filter(AttrFilter filter, DALPagedResultControls controls) {
      List<DALPartialObject> found = new ArrayList<DALPartialObject>();
      for (DALPartialObject po : readAll()) {
         if (filter == null || filter.matches(po)) {
            found.add(po);
         }
      }
      if (controls != null) {
         final AttrDefn<?> sort = controls.getSortAttribute();
         if (sort != null) {
            Comparator<DALPartialObject> c = Comparator.comparing(po -> po.get(sort), DALObjectStore::compare);
            found.sort(controls.isSortDescending() ? c.reversed() : c);
         }
         int from = Math.min(found.size(), Math.max(0, controls.getStartingOffset()));
         int to = controls.getLimit() == null ? found.size() : Math.min(found.size(), from + controls.getLimit());
         found = new ArrayList<DALPartialObject>(found.subList(from, to));
      }
      final List<DALPartialObject> rows = found;
      return new DALPagedResult() {
         private int pos;

         @Override
         public Integer remainingCount() {
            return rows.size() - pos;
         }

         @Override
         public boolean hasMore() {
            return pos < rows.size();
         }

         @Override
         public List<DALPartialObject> next(int pageSize) {
            int end = Math.min(rows.size(), pos + Math.max(1, pageSize));
            List<DALPartialObject> page = new ArrayList<DALPartialObject>(rows.subList(pos, end));
            pos = end;
            return page;
         }

         @Override
         public void close() {
            pos = rows.size();
         }

         @Override
         public Iterator<DALPartialObject> iterator() {
            return next(rows.size()).iterator();
         }
      };
   }

   default int count() {
      return readAll().size();
   }

   default int countWithFilter(AttrFilter filter) {
      int n = 0;
      for (DALPartialObject po : readAll()) {
         if (filter == null || filter.matches(po)) {
            n++;
         }
      }
      return n;
   }

   /** Orders values for sorting: nulls first, strings without case, comparables by their order. */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   static int compare(Object a, Object b) {
      if (a == null || b == null) {
         return a == null ? (b == null ? 0 : -1) : 1;
      }
      if (a instanceof String && b instanceof String) {
         return ((String) a).compareToIgnoreCase((String) b);
      }
      if (a instanceof Comparable && a.getClass().isInstance(b)) {
         return ((Comparable) a).compareTo(b);
      }
      return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
   }
}
