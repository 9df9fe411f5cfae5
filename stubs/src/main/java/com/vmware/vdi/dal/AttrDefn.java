// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal;

import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.tracker.TrackerAttrDefn;
import com.vmware.vdi.dal.tracker.TrackerAttrTransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A named attribute of an entity: either held by a store (one backing per kind of store) or
 * derived from other attributes by a transform.
 */
public class AttrDefn<T> {
   /**
    * How one kind of store holds an attribute.
    */
   public interface StoreAttrDefn<T> {
      /** Whether a partial object of this kind of store holds the attribute. */
      boolean accepts(DALObjectStore.DALPartialObject po);

      T read(DALObjectStore.DALPartialObject po);

      void write(DALObjectStore.DALPartialObject po, T value);
   }

   private final String name;
   private final AttrTransform<T> transform;
   private final StoreAttrDefn<?>[] stored;

   public AttrDefn(String name, AttrTransform<T> transform) {
      this.name = name;
      this.transform = transform;
      this.stored = new StoreAttrDefn<?>[0];
   }

   public AttrDefn(String name, StoreAttrDefn<?>... stored) {
      this.name = name;
      this.transform = null;
      this.stored = stored;
   }

   public AttrDefn(String name, String ldapName, LDAPAttrTransform ldapTransform, T defaultValue,
                   LDAPAttrDefn.LDAPAttrProperty... properties) {
      this(name, new LDAPAttrDefn<T>(ldapName, ldapTransform, defaultValue, properties));
   }

   public AttrDefn(String name, String trackerAttrName, TrackerAttrTransform<T> trackerTransform) {
      this(name, new TrackerAttrDefn<T>(trackerAttrName, trackerTransform));
   }

   public String getName() {
      return name;
   }

   public AttrTransform<T> getTransform() {
      return transform;
   }

   @SuppressWarnings("unchecked")
   public T get(DALObjectStore.DALPartialObject po) {
      if (transform != null) {
         return transform.get(po);
      }
      for (StoreAttrDefn<?> s : stored) {
         if (s.accepts(po)) {
            return (T) s.read(po);
         }
      }
      return null;
   }

   @SuppressWarnings("unchecked")
   public void set(DALObjectStore.DALPartialObject po, T value) {
      if (transform != null) {
         transform.set(po, value);
         return;
      }
      for (StoreAttrDefn<?> s : stored) {
         if (s.accepts(po)) {
            ((StoreAttrDefn<T>) s).write(po, value);
            return;
         }
      }
      throw new UnsupportedOperationException("Attribute " + name + " cannot be written here");
   }

   /** The directory backing of this attribute, null when it has none. */
   public LDAPAttrDefn<T> getLDAPAttrDefn() {
      for (StoreAttrDefn<?> s : stored) {
         if (s instanceof LDAPAttrDefn) {
            @SuppressWarnings("unchecked")
            LDAPAttrDefn<T> ldap = (LDAPAttrDefn<T>) s;
            return ldap;
         }
      }
      return null;
   }

   public static Collection<AttrDefn<?>> emptyCollection() {
      return new ArrayList<AttrDefn<?>>();
   }

   public static List<AttrDefn<?>> asList(AttrDefn<?>... attrs) {
      return new ArrayList<AttrDefn<?>>(Arrays.asList(attrs));
   }

   @Override
   public String toString() {
      return name;
   }
}
