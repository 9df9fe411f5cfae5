// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal;

import com.vmware.vdi.dal.desktoptracker.DTObjectStoreFactory;
import com.vmware.vdi.dal.exception.ObjectNotFound;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * An entity: the attributes read from one store, joined to the objects of other entities. A
 * joined object is found by the value of a foreign key attribute or, without one, by the same id.
 * A row whose REQUIRED join finds nothing is left out.
 */
public class DALEntityDefinition {
   public enum ForeignKeyType {
      REQUIRED, OPTIONAL
   }

   private static final class Join {
      final AttrDefn<?> key;
      final ForeignKeyType type;
      final DALEntityDefinition entity;

      Join(AttrDefn<?> key, ForeignKeyType type, DALEntityDefinition entity) {
         this.key = key;
         this.type = type;
         this.entity = entity;
      }
   }

   private final DALObjectStoreFactory factory;
   private final Collection<AttrDefn<?>> attrDefns;
   private final List<Join> joins = new ArrayList<Join>();

   public DALEntityDefinition(DALObjectStoreFactory factory, Collection<? extends AttrDefn<?>> attrDefns) {
      this.factory = factory;
      this.attrDefns = new ArrayList<AttrDefn<?>>(attrDefns);
   }

   public DALEntityDefinition(DALObjectStoreFactory factory, AttrDefn<?>... attrDefns) {
      this(factory, Arrays.asList(attrDefns));
   }

   public DALEntityDefinition(DALEntityDefinition base) {
      this(base.factory, base.attrDefns);
      joins.addAll(base.joins);
   }

   public DALObjectStoreFactory getFactory() {
      return factory;
   }

   public Collection<AttrDefn<?>> getAttrDefns() {
      return attrDefns;
   }

   /** The attribute of this entity (or of a joined one) with the name; null when none has it. */
   public AttrDefn<?> getAttrDefn(String name) {
      for (AttrDefn<?> a : attrDefns) {
         if (a.getName().equals(name)) {
            return a;
         }
      }
      for (Join j : joins) {
         AttrDefn<?> a = j.entity.getAttrDefn(name);
         if (a != null) {
            return a;
         }
      }
      return null;
   }

   public Object getFromPartialObject(DALObjectStore.DALPartialObject po, String name) {
      AttrDefn<?> a = getAttrDefn(name);
      if (a == null) {
         throw new IllegalArgumentException("No attribute " + name);
      }
      return po.get(a);
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   public void setInPartialObject(DALObjectStore.DALPartialObject po, String name, Object value) {
      AttrDefn a = getAttrDefn(name);
      if (a == null) {
         throw new IllegalArgumentException("No attribute " + name);
      }
      po.set(a, value);
   }

   public void addEntityDefinition(AttrDefn<?> foreignKey, ForeignKeyType type, DALEntityDefinition entity) {
      joins.add(new Join(foreignKey, type, entity));
   }

   /**
    * A join whose data fills the named field of the caller's view; its attributes are found the
    * same way as those of any join.
    */
   public void addEntityDefinition(String name, AttrDefn<?> foreignKey, ForeignKeyType type, DALEntityDefinition entity) {
      addEntityDefinition(foreignKey, type, entity);
   }

   /**
    * Merges in an entity of the same objects. A desktop tracker entity holds only the objects the
    * tracker reports (its accessor leaves the others out), so the rows it lacks are left out.
    */
   public void addEntityDefinition(DALEntityDefinition entity) {
      joins.add(new Join(null, entity.factory instanceof DTObjectStoreFactory ? ForeignKeyType.REQUIRED
                                                                              : ForeignKeyType.OPTIONAL, entity));
   }

   public DALObjectStore getObjectStore(DALContext context) {
      final DALObjectStore base = factory.createObjectStore(context, attrDefns);
      if (joins.isEmpty()) {
         return base;
      }
      final List<DALObjectStore> joined = new ArrayList<DALObjectStore>();
      for (Join j : joins) {
         joined.add(j.entity.getObjectStore(context));
      }
      return new DALObjectStore() {
         /** Joins a row of the base store; null when a REQUIRED join finds nothing. */
         private DALPartialObject join(DALPartialObject po) {
            po.setEntity(attrDefns);
            for (int i = 0; i < joins.size(); i++) {
               Join j = joins.get(i);
               Object key = j.key == null ? po.getObjectId() : po.get(j.key);
               DALPartialObject other = null;
               // a container's shared object (id null) joins the shared object of the other container
               if (key != null || j.key == null) {
                  try {
                     other = joined.get(i).get(key == null ? null : String.valueOf(key));
                  } catch (ObjectNotFound e) {
                     other = null;
                  }
               }
               if (other == null && j.type == ForeignKeyType.REQUIRED) {
                  return null;
               }
               po.join(j.entity.attrDefns,
                       other != null ? other : new DALPartialObject(joined.get(i), null, Void.class, null, null));
            }
            return po;
         }

         @Override
         public DALPartialObject get(String objectId) {
            DALPartialObject po = join(base.get(objectId));
            if (po == null) {
               throw new ObjectNotFound("Object not found: " + objectId);
            }
            return po;
         }

         @Override
         public List<DALPartialObject> readAll() {
            List<DALPartialObject> result = new ArrayList<DALPartialObject>();
            for (DALPartialObject po : base.readAll()) {
               DALPartialObject joinedPo = join(po);
               if (joinedPo != null) {
                  result.add(joinedPo);
               }
            }
            return result;
         }

         @Override
         public DALPartialObject createPartialObject(String objectId) {
            DALPartialObject po = base.createPartialObject(objectId);
            po.setEntity(attrDefns);
            return po;
         }

         @Override
         public void write(DALPartialObject po, boolean create) {
            base.write(po, create);
         }

         @Override
         public void delete(String objectId) {
            base.delete(objectId);
         }
      };
   }
}
