// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.ldap;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStoreFactory;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Directory containers: each factory names one container (and the object class its objects get)
 * and makes stores over it. An object's id is the cn of its entry in the container.
 */
public class LDAPObjectStoreFactories {
   public static final String LOCAL_ROOT = "DC=vdi,DC=vmware,DC=int";
   public static final String GLOBAL_ROOT = "DC=vdiglobal,DC=vmware,DC=int";
   static final String SHARED_OBJECT = "Common";

   public static class LDAPObjectStoreFactory implements DALObjectStoreFactory {
      private final String containerDn;
      private final String objectClass;

      public LDAPObjectStoreFactory(String containerDn, String objectClass) {
         this.containerDn = containerDn;
         this.objectClass = objectClass;
      }

      public String getContainerDN() {
         return containerDn;
      }

      /** The class written on new objects and required of listed ones (null: any). */
      public String getObjectClass() {
         return objectClass;
      }

      boolean holds(Map<String, List<Object>> entry) {
         if (objectClass == null) {
            return true;
         }
         List<Object> classes = entry.get("objectclass");
         return classes == null || classes.isEmpty() || classes.contains(objectClass);
      }

      /**
       * The DN of an object; a null id names the container's one shared object ("Common"), and an id
       * that is a path of RDNs ("CN=a,CN=b") the object that far below the container.
       */
      public String getDN(String objectId) {
         if (objectId != null && objectId.regionMatches(true, 0, "CN=", 0, 3) && objectId.indexOf(',') > 0) {
            return objectId + "," + containerDn;
         }
         return "CN=" + (objectId == null ? SHARED_OBJECT : objectId) + "," + containerDn;
      }

      /** The id of the object a DN names; null when the DN is not in this container. */
      public String getObjectId(String dn) {
         if (isBelow(dn)) {
            return dn.substring(0, dn.length() - containerDn.length() - 1);
         }
         return isInstance(dn) ? LDAPObjectStore.rdnValue(dn) : null;
      }

      /** Whether a DN names an object of this class further below the container than its children. */
      boolean isBelow(String dn) {
         String key = LDAPObjectStore.normalize(dn);
         String container = LDAPObjectStore.normalize(containerDn);
         if (objectClass == null || !key.endsWith("," + container) || LDAPObjectStore.parent(key).equals(container)) {
            return false;
         }
         Map<String, List<Object>> entry = LDAPObjectStore.readEntry(dn);
         return entry != null && entry.get("objectclass") != null && entry.get("objectclass").contains(objectClass);
      }

      public boolean isInstance(String dn) {
         if (dn == null || !LDAPObjectStore.normalize(LDAPObjectStore.parent(dn)).equals(LDAPObjectStore.normalize(containerDn))) {
            return false;
         }
         Map<String, List<Object>> entry = LDAPObjectStore.readEntry(dn);
         return entry == null || holds(entry);
      }

      /** Whether a partial object was read from this container (and is of this object class). */
      public boolean isInstance(DALObjectStore.DALPartialObject po) {
         if (po == null || po.getKind() != LDAPObjectStore.class) {
            return false;
         }
         if (objectClass != null && !po.getStoredValues("objectClass").isEmpty()) {
            return po.getStoredValues("objectClass").contains(objectClass);
         }
         return po.getStore() instanceof LDAPObjectStore && ((LDAPObjectStore) po.getStore()).getFactory() == this;
      }

      @Override
      public DALObjectStore createObjectStore(DALContext ctx, Collection<? extends AttrDefn<?>> attrDefns) {
         return new LDAPObjectStore(this);
      }

      public DALObjectStore createObjectStore(DALContext ctx, AttrDefn<?>... attrDefns) {
         return new LDAPObjectStore(this);
      }
   }

   /** The cn of the object a DN names. */
   public static String getCommonName(String dn) {
      return dn == null ? null : LDAPObjectStore.rdnValue(dn);
   }

   protected static LDAPObjectStoreFactory local(String container, String objectClass) {
      return new LDAPObjectStoreFactory(container + "," + LOCAL_ROOT, objectClass);
   }

   protected static LDAPObjectStoreFactory global(String container, String objectClass) {
      return new LDAPObjectStoreFactory(container + "," + GLOBAL_ROOT, objectClass);
   }
}
