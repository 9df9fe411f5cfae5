// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories.LDAPObjectStoreFactory;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The ids of the objects a set of stored DNs names (DNs outside the container are left out).
 */
public class ObjectIdSetTransform extends AbstractSingleAttrTransform<Set<String>, Set<String>> {
   private final LDAPObjectStoreFactory factory;

   public ObjectIdSetTransform(AttrDefn<Set<String>> dnsAttr, LDAPObjectStoreFactory factory) {
      super(dnsAttr);
      this.factory = factory;
   }

   @Override
   protected Set<String> get(Set<String> storedValue) {
      Set<String> ids = new LinkedHashSet<String>();
      if (storedValue != null) {
         for (String dn : storedValue) {
            String id = factory.getObjectId(dn);
            if (id != null) {
               ids.add(id);
            }
         }
      }
      return ids;
   }

   @Override
   protected Set<String> update(Set<String> value, Set<String> storedValue) {
      if (value == null) {
         return null;
      }
      Set<String> dns = new LinkedHashSet<String>();
      for (String id : value) {
         dns.add(factory.getDN(id));
      }
      return dns;
   }
}
