// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories.LDAPObjectStoreFactory;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;

/**
 * The ids of the objects a stored set of DNs names, as a change tracking set.
 */
public class ObjectIdCTSetTransform extends AbstractSingleAttrTransform<ChangeTrackingSet<String>, ChangeTrackingSet<String>> {
   private final LDAPObjectStoreFactory factory;

   public ObjectIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> dnsAttr, LDAPObjectStoreFactory factory) {
      super(dnsAttr);
      this.factory = factory;
   }

   @Override
   protected ChangeTrackingSet<String> get(ChangeTrackingSet<String> storedValue) {
      ChangeTrackingSet<String> ids = new HashChangeTrackingSet<String>();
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
   protected ChangeTrackingSet<String> update(ChangeTrackingSet<String> value, ChangeTrackingSet<String> storedValue) {
      if (value == null) {
         return null;
      }
      ChangeTrackingSet<String> dns = new HashChangeTrackingSet<String>();
      for (String id : value) {
         dns.add(factory.getDN(id));
      }
      return dns;
   }
}
