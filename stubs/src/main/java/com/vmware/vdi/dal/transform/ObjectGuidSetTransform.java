// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories.LDAPObjectStoreFactory;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The GUIDs of the objects a stored set of DNs names (DNs with no object are left out).
 */
public class ObjectGuidSetTransform extends AbstractReadOnlySingleAttrTransform<Set<String>, Set<String>> {
   private final LDAPObjectStoreFactory factory;

   public ObjectGuidSetTransform(AttrDefn<Set<String>> dnsAttr, LDAPObjectStoreFactory factory) {
      super(dnsAttr);
      this.factory = factory;
   }

   @Override
   protected Set<String> get(Set<String> storedValue) {
      Set<String> guids = new LinkedHashSet<String>();
      if (storedValue != null) {
         for (String dn : storedValue) {
            Map<String, List<Object>> entry = factory.isInstance(dn) ? LDAPObjectStore.readEntry(dn) : null;
            if (entry != null && entry.get("objectguid") != null) {
               guids.add(ObjectGuidTransform.toGuidString((byte[]) entry.get("objectguid").get(0)));
            }
         }
      }
      return guids;
   }
}
